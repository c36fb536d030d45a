/*
 * After bob logs out from Settings and chooses sign-in again on the session-end screen, the badge
 * screen first opens a join page outside the app. The test browser, holding no SSO session, is
 * sent straight to the app's completion URI with no code. Handing that URI back to the app makes
 * it open Lakeside's sign-in page by itself, where bob signs in and the state becomes LOGGED_IN.
 */
package com.ixravio.ion.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.ixravio.android.orion.SettingsActivity;
import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.R;
import com.ixravio.ion.security.SSOSessionEndActivity;
import com.ixravio.ion.security.TenantManagementActivity;
import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.Flows;
import com.ixravio.ion.testing.Screen;
import com.ixravio.ion.testing.Steps;

import org.junit.Test;

/**
 * Job: with a single badge the badge screen does not wait for a pick; once the browser has no SSO session to join,
 * it opens that badge's sign-in by itself (attemptAutoLogin).
 */
public class BadgeAutoLoginJobTest extends AppTest {

    @Test
    public void withOneBadgeTheBadgeScreenLogsInByItself() throws Exception {
        // Signing in with LAKE-OPEN leaves Lakeside as the single badge the screen acts on.
        Flows.signedIn(driver, browser, "LAKE-OPEN", "bob", "bob-pass");
        driver.launch();
        driver.waitFor(SettingsActivity.class);
        Steps.tapRow(driver, "Log out");
        Screen.withText(driver.top(), "Log out").performClick();   // the dialog's button
        shadowOf(driver.waitFor(SSOSessionEndActivity.class)).clickMenuItem(R.id.menu_session_end_item_login);

        driver.waitFor(TenantManagementActivity.class);
        // An empty list means the app has not yet sent the join page outside itself.
        driver.waitUntil("the join page", () -> !driver.external().isEmpty());
        browser.open(driver.takeExternal().getDataString());
        // A completion URI without a code query is how the browser answers when no session can be
        // joined.
        assertEquals("com.ixravio.ion.security://authn/complete", browser.location);   // no session to join
        // The URI goes back as an ACTION_VIEW intent, the way the browser would hand it to the
        // app.
        driver.start(new Intent(Intent.ACTION_VIEW, Uri.parse(browser.location)));

        driver.waitUntil("Lakeside's sign-in page", () -> !driver.external().isEmpty());
        // The join page's intent was taken above, so index 0 is the new one, aimed at Lakeside's
        // login endpoint.
        assertTrue(driver.external().get(0).getDataString().contains("/api/v2/authn/login/lakeside?"));
        Flows.signIn(driver, browser, "bob", "bob-pass");
        driver.waitUntil("signed in", () -> IonAuthnApplication.getInstance().getAuthnState() == AuthnState.LOGGED_IN);
    }
}
