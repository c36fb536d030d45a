/*
 * Starts WebViewActivity from the intent its Builder builds and checks the loaded URL, the
 * JavaScript setting and the title, then the progress dialog that the page's WebViewClient shows
 * when a page starts.
 */
package com.ixravio.ion.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;

import com.ixravio.ion.testing.AppTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The in-app web page screen, opened through its Builder from a screen of the app. */
public class WebViewActivityTest extends AppTest {

    @Test
    public void thePageLoadsWithJavaScriptAndCancellingItsProgressClosesTheScreen() {
        Activity screen = driver.launch();
        String url = server.baseUrl(true) + "/help";
        // allowJavascript and windowTitle are the only options set here; the second test leaves
        // both off.
        WebViewActivity page = (WebViewActivity) driver.start(
                new WebViewActivity.Builder(screen, url).allowJavascript().windowTitle("Help").build());
        WebView web = page.getWebView();
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals("Help", page.getTitle().toString());

        // The client's onPageStarted is called directly, as a page load would; cancelling the
        // dialog it shows finishes the page and returns to the launching screen.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        progress.cancel();
        driver.settle();
        assertTrue(page.isFinishing());
        assertSame(screen, driver.top());
    }

    @Test
    public void unlessAskedThePageRunsNoJavaScriptAndItsProgressEndsWithThePage() {
        String url = server.baseUrl(true) + "/help";
        WebViewActivity page = (WebViewActivity) driver.start(new WebViewActivity.Builder(driver.launch(), url).build());
        WebView web = page.getWebView();
        assertFalse(web.getSettings().getJavaScriptEnabled());

        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Finishing the page dismisses the dialog, and the page screen stays on top.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertFalse(progress.isShowing());
        assertSame(page, driver.top());
    }

    @Test
    public void withoutAUrlTheScreenClosesAtOnce() {
        Activity screen = driver.launch();
        // An intent without a URL finishes the activity at once, so the launching screen is still
        // on top.
        assertSame(screen, driver.start(new Intent(screen, WebViewActivity.class)));
    }
}
