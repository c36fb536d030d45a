/*
 * Drives one sign-in through the clinic tenant's web login page twice. The first try uses a wrong
 * password and checks that nothing changed: the screen, the app's authentication state and the
 * server's sessions. The second try uses the right password and checks that the app is logged in
 * with the session the server made. The second try runs in the same LoginActivity the first one
 * leaves on top, as the assertSame shows.
 */
package com.ixravio.ion.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.ixravio.android.orion.SettingsActivity;
import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.LoginActivity;
import com.ixravio.ion.security.R;
import com.ixravio.ion.security.authentication.biometrics.BiometricCreateWizardActivity;
import com.ixravio.ion.session.AuthnResponse;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.Flows;
import com.ixravio.ion.testing.Screen;
import com.ixravio.ion.testing.Steps;

import org.junit.Test;

import standin.SignInServer;

/**
 * Job: signing in on the web login page of a tenant without SSO (clinic). A wrong password shows the form again
 * and nobody is logged in; the right one logs the user in with the session the server made.
 */
public class WebLoginJobTest extends AppTest {

    @Test
    public void aWrongPasswordShowsTheFormAgainAndTheRightOneLogsIn() throws Exception {
        LoginActivity login = (LoginActivity) Flows.enterAccessCode(driver, "CLINIC-OPEN");
        // The title and the URL the web view last loaded both show that the access code resolved
        // to the clinic tenant. Its login path is /authn/login/clinic, not the
        // /api/v2/authn/login/... path the SSO tenant uses.
        assertEquals("Riverside Clinic", login.getTitle().toString());
        assertEquals(server.baseUrl(true) + "/authn/login/clinic",
                shadowOf((WebView) login.findViewById(R.id.login_web_view)).getLastLoadedUrl());

        // A failed sign-in returns null from Flows.signIn, and browser keeps the status and body
        // of that form post, so the 401 and the texts below come from it.
        assertNull(Flows.signIn(driver, browser, "alice", "not-her-password"));
        assertEquals(401, browser.status);
        assertTrue(browser.body.contains("Incorrect username or password."));
        assertTrue(browser.body.contains("name=\"password\""));
        // The failure must leave everything as it was: the same activity instance on top, no
        // logged-in state and no session on the server.
        assertSame(login, driver.top());
        assertNotEquals(AuthnState.LOGGED_IN, IonAuthnApplication.getInstance().getAuthnState());
        assertTrue(server.sessions().isEmpty());

        // The return value is not needed here; success goes on to the biometric setup wizard,
        // which is skipped.
        Flows.signIn(driver, browser, "alice", "alice-pass");
        Screen.withText(driver.waitFor(BiometricCreateWizardActivity.class), "Skip").performClick();
        // The "Log out" entry on the settings menu shows the signed-in state in the UI.
        SettingsActivity menu = Steps.backTo(driver, SettingsActivity.class);
        assertTrue(Screen.texts(menu).contains("Log out"));
        SignInServer.Session session = server.sessions().get(0);
        AuthnResponse stored = IonAuthnSessionUtils.getAuthnResponse();
        // The stored response carries the id of the session the server made, which ties the app to
        // that server session; getIsSSOSession is false because this tenant signs in without SSO.
        assertEquals(session.id, stored.getSessionId());
        assertEquals("alice", stored.getUser().getUsername());
        assertFalse(stored.getIsSSOSession());
        assertEquals(AuthnState.LOGGED_IN, IonAuthnApplication.getInstance().getAuthnState());
    }
}
