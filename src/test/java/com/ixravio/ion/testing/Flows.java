package com.ixravio.ion.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatDialog;

import com.ixravio.ion.security.AccessCodeActivity;
import com.ixravio.ion.security.GettingStartedActivity;
import com.ixravio.ion.security.LoginActivity;
import com.ixravio.ion.security.R;
import com.ixravio.ion.security.SSOLoginActivity;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;

/** What a user does on the way in, step by step, through the app's own screens. */
public final class Flows {
    private Flows() {
    }

    /** From the launcher: Get Started, then the access code typed and submitted. Returns the next screen. */
    public static Activity enterAccessCode(AppDriver driver, String code) {
        if (driver.top() == null) {
            driver.launch();
        }
        driver.waitFor(GettingStartedActivity.class).findViewById(R.id.btnGetStarted).performClick();
        AccessCodeActivity accessCode = driver.waitFor(AccessCodeActivity.class);
        ((EditText) accessCode.findViewById(R.id.editTextAccessCode)).setText(code);
        accessCode.findViewById(R.id.btnSubmit).performClick();
        driver.waitUntil("the login screen or a message", () -> !(driver.top() instanceof AccessCodeActivity)
                || dialogShown() || (driver.top() instanceof SSOLoginActivity && !driver.external().isEmpty()));
        return driver.top();
    }

    /**
     * Signs in on the login screen that shows: the web login page of LoginActivity, or the SSO page the
     * Custom Tab opened. Plays the browser and hands the app what the browser would. Returns where the page
     * sent the user (null when it did not redirect, e.g. a wrong password).
     */
    public static String signIn(AppDriver driver, Browser browser, String user, String password) throws IOException {
        driver.waitUntil("a login page", () -> driver.top() instanceof LoginActivity || pageIndex(driver) >= 0);
        if (driver.top() instanceof LoginActivity) {
            WebView web = driver.top().findViewById(R.id.login_web_view);
            ShadowWebView shadowWeb = shadowOf(web);
            String next = browser.signIn(shadowWeb.getLastLoadedUrl(), user, password);
            if (next != null) {
                shadowWeb.getWebViewClient().shouldOverrideUrlLoading(web, next);
            }
            driver.settle();
            return next;
        }
        String next = browser.signIn(browserPage(driver).getDataString(), user, password);
        if (next != null) {
            driver.start(new Intent(Intent.ACTION_VIEW, Uri.parse(next)));
        }
        return next;
    }

    /** Provisions the device with the code and signs the user in; returns the screen that follows. */
    public static Activity signedIn(AppDriver driver, Browser browser, String code, String user, String password)
            throws IOException {
        enterAccessCode(driver, code);
        signIn(driver, browser, user, password);
        driver.waitUntil("the login screens to close", () -> !(driver.top() instanceof LoginActivity)
                && !(driver.top() instanceof SSOLoginActivity) && !(driver.top() instanceof AccessCodeActivity));
        return driver.top();
    }

    /**
     * Waits for the page the app opened in the browser (a Custom Tab's VIEW of an http URL) and takes it off the
     * intents nothing in the app handles (which may also hold others, e.g. HOME).
     */
    public static Intent browserPage(AppDriver driver) {
        driver.waitUntil("a page opened in the browser", () -> pageIndex(driver) >= 0);
        return driver.external().remove(pageIndex(driver));
    }

    private static int pageIndex(AppDriver driver) {
        for (int i = 0; i < driver.external().size(); i++) {
            Intent intent = driver.external().get(i);
            if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null
                    && intent.getData().getScheme() != null && intent.getData().getScheme().startsWith("http")) {
                return i;
            }
        }
        return -1;
    }

    /** Whether a dialog with a message shows (the bare progress spinner, a plain AppCompatDialog, does not count). */
    public static boolean dialogShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.getClass() != AppCompatDialog.class;
    }
}
