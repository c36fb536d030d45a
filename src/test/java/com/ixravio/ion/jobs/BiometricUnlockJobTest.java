package com.ixravio.ion.jobs;

import static org.junit.Assert.assertEquals;

import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.SSOSessionEndActivity;
import com.ixravio.ion.security.authentication.biometrics.BiometricAuthenticationActivity;
import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.Flows;
import com.ixravio.ion.testing.Responder;
import com.ixravio.ion.testing.Screen;
import com.ixravio.ion.testing.Steps;

import org.junit.Test;
import org.robolectric.shadows.ShadowBiometricPrompt;

/**
 * Biometric unlock: alice signs in with SSO and turns biometric unlock on in the wizard; when she locks the
 * session the system's biometric prompt shows, and her recognised fingerprint unlocks the session on the server.
 * When the server refuses an unlock, "Log out" in the error dialog logs her out.
 */
public class BiometricUnlockJobTest extends AppTest {

    @Test
    public void theWizardTurnsItOnAndTheFingerprintUnlocks() throws Exception {
        Flows.signedIn(driver, browser, "LAKE-OPEN", "alice", "alice-pass");
        Steps.turnOnBiometricUnlock(driver);

        lock();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        driver.waitUntil("the session unlocked", () -> "unlocked".equals(server.sessions().get(0).status)
                && !(driver.top() instanceof BiometricAuthenticationActivity));

        // The next unlock goes to a service that refuses it.
        driver.finishAll();
        driver.launch();
        lock();
        Responder service = new Responder().then(403);
        IonAuthnApplication.getInstance().customBaseUrl = service.url("");
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        Steps.waitForText(driver, "Retry");
        IonAuthnApplication.getInstance().customBaseUrl = null;
        Screen.withText(driver.top(), "Log out").performClick();
        Steps.waitForText(driver, "You are about to log out of all apps that share this session.");
        Screen.withText(driver.top(), "Log out").performClick();
        driver.waitFor(SSOSessionEndActivity.class);
        assertEquals("logged_off", server.sessions().get(0).status);
        assertEquals(1, service.received().size());
        service.stop();
    }

    private void lock() {
        Steps.tapRow(driver, "Lock");
        driver.waitFor(BiometricAuthenticationActivity.class);
        driver.waitUntil("the biometric prompt", () -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        assertEquals("locked", server.sessions().get(0).status);
    }
}
