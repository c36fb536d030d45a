package com.ixravio.ion.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.ixravio.android.orion.SettingsActivity;
import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.authentication.SSOAuthenticationManager;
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
 * Job: signing in to an SSO tenant (lakeside). A Custom Tab opens the tenant's sign-in page; the browser comes back
 * with a one-time code, which the app exchanges for the session (POST api/v2/authn/session/create).
 */
public class SsoLoginJobTest extends AppTest {

    @Test
    public void theCodeTheBrowserBringsBackIsExchangedForTheSession() throws Exception {
        Flows.enterAccessCode(driver, "LAKE-OPEN");
        // The first intent the app sent outside itself is the sign-in page opened after the access
        // code.
        Uri page = driver.external().get(0).getData();
        assertEquals(server.baseUrl(true) + "/api/v2/authn/login/lakeside", page.buildUpon().clearQuery().build().toString());
        assertEquals("true", page.getQueryParameter("provisioning"));
        assertEquals("android", page.getQueryParameter("os"));
        assertEquals("com.ixravio.ion.security", page.getQueryParameter("appId"));

        String back = Flows.signIn(driver, browser, "alice", "alice-pass");
        // The redirect itself is the assertion message, so a failure shows the URL that came back.
        assertTrue(back, back.startsWith("com.ixravio.ion.security://authn/complete?code="));
        Screen.withText(driver.waitFor(BiometricCreateWizardActivity.class), "Skip").performClick();
        SettingsActivity menu = Steps.backTo(driver, SettingsActivity.class);
        // A Lock row in the menu is expected after this SSO sign-in.
        assertTrue(Screen.texts(menu).contains("Lock"));
        SignInServer.Session session = server.sessions().get(0);
        assertTrue(session.sso);
        AuthnResponse stored = IonAuthnSessionUtils.getAuthnResponse();
        assertEquals(session.id, stored.getSessionId());
        assertTrue(stored.getIsSSOSession());
        assertEquals(server.baseUrl(true), stored.getAuthzURI());
        assertEquals(AuthnState.LOGGED_IN, IonAuthnApplication.getInstance().getAuthnState());
        assertTrue(IonAuthnApplication.getInstance().getAuthenticationManager() instanceof SSOAuthenticationManager);
        // The app stays in the foreground: its checkpoints are sent, not archived.
        driver.runServices();
        // The event is awaited after runServices, because the checkpoints go out from the services
        // that call starts.
        driver.waitUntil("LOGIN_COMPLETE on the server", () -> events().contains("LOGIN_COMPLETE"));
    }
}
