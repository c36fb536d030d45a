/*
 * Runs one signed-in session through three page messages in order.
 * AuthenticationShowSecuritySettings opens the security settings. A 401 status brings the login
 * screen, and signing in again returns to the settings menu. AuthenticationLogout ends the server
 * session and brings back the login screen. The logout comes last because it ends the session the
 * earlier steps need.
 */
package com.ixravio.ion.webview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.ixravio.android.orion.SettingsActivity;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.LoginActivity;
import com.ixravio.ion.security.R;
import com.ixravio.ion.security.SecuritySettingsActivity;
import com.ixravio.ion.security.authentication.biometrics.BiometricCreateWizardActivity;
import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.Flows;
import com.ixravio.ion.testing.Steps;
import com.ixravio.ion.testing.WebPage;

import org.junit.Test;

/**
 * What a web app in an IonWebView asks of the app for a signed-in user (web-login tenant): the security settings,
 * a login when its service answered 401, and a logout.
 */
public class WebAppAuthRequestsTest extends AppTest {

    @Test
    public void thePageOpensTheSecuritySettingsAsksForALoginOn401AndLogsOut() throws Exception {
        Flows.signedIn(driver, browser, "CLINIC-OPEN", "alice", "alice-pass");
        // Skips the biometric wizard by its menu item, so that backTo can reach the settings menu.
        shadowOf(driver.waitFor(BiometricCreateWizardActivity.class)).clickMenuItem(R.id.biometric_skip_menu);
        IonActivity home = Steps.backTo(driver, SettingsActivity.class);
        WebPage page = new WebPage(driver, home);

        page.send("{\"messageType\":\"AuthenticationShowSecuritySettings\"}");
        driver.waitFor(SecuritySettingsActivity.class);
        Steps.backTo(driver, SettingsActivity.class);

        page.send("{\"messageType\":\"httpStatusReceived\",\"metaData\":{\"statusCode\":401}}");
        driver.waitFor(LoginActivity.class);
        Flows.signIn(driver, browser, "alice", "alice-pass");
        driver.waitFor(SettingsActivity.class);
        assertEquals(1, server.sessions().size());

        page.send("{\"messageType\":\"AuthenticationLogout\"}");
        driver.waitUntil("the server session ended", () -> "logged_off".equals(server.sessions().get(0).status));
        driver.waitFor(LoginActivity.class);
    }
}
