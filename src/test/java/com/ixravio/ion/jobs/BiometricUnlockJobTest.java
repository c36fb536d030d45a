package com.ixravio.ion.jobs;

import static org.junit.Assert.assertEquals;

import com.ixravio.ion.security.authentication.biometrics.BiometricAuthenticationActivity;
import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.Flows;
import com.ixravio.ion.testing.Steps;

import org.junit.Test;
import org.robolectric.shadows.ShadowBiometricPrompt;

/**
 * Biometric unlock: alice signs in with SSO and turns biometric unlock on in the wizard; when she locks the
 * session the system's biometric prompt shows, and her recognised fingerprint unlocks the session on the server.
 */
public class BiometricUnlockJobTest extends AppTest {

    @Test
    public void theWizardTurnsItOnAndTheFingerprintUnlocks() throws Exception {
        Flows.signedIn(driver, browser, "LAKE-OPEN", "alice", "alice-pass");
        Steps.turnOnBiometricUnlock(driver);

        Steps.tapRow(driver, "Lock");
        driver.waitFor(BiometricAuthenticationActivity.class);
        driver.waitUntil("the biometric prompt", () -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        assertEquals("locked", server.sessions().get(0).status);

        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        driver.waitUntil("the session unlocked", () -> "unlocked".equals(server.sessions().get(0).status)
                && !(driver.top() instanceof BiometricAuthenticationActivity));
    }
}
