package com.ixravio.ion.jobs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.Flows;
import com.ixravio.ion.testing.Screen;
import com.ixravio.ion.testing.Steps;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The app version gate before an SSO sign-in: a version the server still supports for some days is told so
 * and may go on ("Later") to the sign-in page. The app runs as version 0.9 by the manifest's versionName, the
 * string the app reads and sends.
 */
public class VersionGateJobTest extends AppTest {

    @Test
    public void expiringVersionMayGoOnToSignInLater() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";

        Flows.enterAccessCode(driver, "LAKE-OPEN");

        Steps.waitForText(driver, "This version of the app stops working in 14 days. Please update it.");
        List<String> shown = Screen.texts(driver.top());
        assertTrue(shown.toString(), shown.contains("Update required") && shown.contains("Update"));
        Screen.withText(driver.top(), "Later").performClick();
        driver.waitUntil("the sign-in page", () -> !driver.external().isEmpty());
        String page = driver.takeExternal().getDataString();
        assertTrue(page, page.startsWith(server.baseUrl(true) + "/api/v2/authn/login/lakeside?"));
    }
}
