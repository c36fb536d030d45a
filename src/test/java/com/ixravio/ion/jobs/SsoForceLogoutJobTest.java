package com.ixravio.ion.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.ixravio.android.orion.SettingsActivity;
import com.ixravio.ion.security.SSOForceLogoutActivity;
import com.ixravio.ion.security.SSOLoginManager;
import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.Flows;
import com.ixravio.ion.testing.Screen;
import com.ixravio.ion.testing.Steps;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Job: forced logout in the browser (SSOLoginManager.startForceLogout: SSOForceLogoutActivity, request 99). The
 * Custom Tab opens api/v2/authn/session/abdicate; the server ends the browser's session and sends the browser back
 * to the app, which hands the outcome to the screen: result 13 for success, 11 for failure.
 */
public class SsoForceLogoutJobTest extends AppTest {

    @Test
    public void theBrowserGivesUpTheSessionAndTheScreenReportsSuccess() throws Exception {
        Screen.withText(Flows.signedIn(driver, browser, "LAKE-OPEN", "alice", "alice-pass"), "Skip").performClick();
        SettingsActivity menu = Steps.backTo(driver, SettingsActivity.class);

        SSOLoginManager.startForceLogout(menu, server.baseUrl(true));
        SSOForceLogoutActivity screen = driver.waitFor(SSOForceLogoutActivity.class);
        Uri page = Flows.browserPage(driver).getData();
        // clearQuery strips the parameters so base URL and path compare exactly. The parameters
        // are checked one by one below, so their order in the URL does not matter.
        assertEquals(server.baseUrl(true) + "/api/v2/authn/session/abdicate", page.buildUpon().clearQuery().build().toString());
        assertEquals("android", page.getQueryParameter("os"));
        assertEquals("com.ixravio.ion.security", page.getQueryParameter("appId"));

        browser.open(page.toString());
        assertEquals("com.ixravio.ion.security://authn/abdicate?success=true", browser.location);
        assertEquals("logged_off", server.sessions().get(0).status);
        // The test plays the browser's hand-back to the app by starting a VIEW intent for the
        // redirect URI.
        driver.start(new Intent(Intent.ACTION_VIEW, Uri.parse(browser.location)));

        // The result code is read only once the screen is finishing or destroyed, since the screen
        // sets it as it closes.
        driver.waitUntil("the force logout screen closed", () -> screen.isFinishing() || screen.isDestroyed());
        assertEquals(SSOLoginManager.FORCE_LOGOUT_RESULT_SUCCESS, shadowOf(screen).getResultCode());
    }

    @Test
    public void aFailedForceLogoutIsReportedAsFailure() {
        List<Activity> opened = new ArrayList<>();
        ((Application) RuntimeEnvironment.getApplication()).registerActivityLifecycleCallbacks(new Opened(opened));

        driver.start(new Intent(Intent.ACTION_VIEW, Uri.parse("com.ixravio.ion.security://authn/abdicate?success=false")));

        // findFirst().get() throws NoSuchElementException when no SSOForceLogoutActivity was
        // created, which fails the test.
        Activity screen = opened.stream().filter(a -> a instanceof SSOForceLogoutActivity).findFirst().get();
        assertTrue(screen.isFinishing() || screen.isDestroyed());
        assertEquals(SSOLoginManager.FORCE_LOGOUT_RESULT_FAILURE, shadowOf(screen).getResultCode());
    }

    /** Keeps each activity created, as the screens that close at once are gone before the test can look. */
    private static final class Opened implements Application.ActivityLifecycleCallbacks {
        /**
         * The list belongs to the test; this callback only appends to it.
         */
        private final List<Activity> opened;

        Opened(List<Activity> opened) {
            this.opened = opened;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle state) {
            // Only creation is recorded; every other lifecycle callback here is empty.
            opened.add(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle state) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
