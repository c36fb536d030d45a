package com.ixravio.ion.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.ixravio.ion.security.GettingStartedActivity;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.Screen;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * The start of the app from the launcher: the Application sets itself up (settings, encryption, error
 * reporting, authentication) and a fresh device shows Getting Started.
 */
public class AppStartJobTest extends AppTest {

    @Test
    public void freshDeviceStartsAtGettingStarted() throws Exception {
        driver.launch();

        GettingStartedActivity first = driver.waitFor(GettingStartedActivity.class);
        assertEquals("Welcome", first.getTitle().toString());
        List<String> shown = Screen.texts(first);
        assertEquals(List.of("Welcome", "Set up this device for your organization to get started.", "Get started"), shown.subList(0, 3));
        assertSame(IonApplication.getInstance().reporter, Thread.getDefaultUncaughtExceptionHandler());
        // the WebView data directory is named after the process, so every launch finds the same one
        assertEquals(first.getPackageName(), ReflectionHelpers.callStaticMethod(
                Class.forName("android.webkit.WebViewFactory"), "getDataDirectorySuffix"));
    }
}
