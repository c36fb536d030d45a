package com.ixravio.ion.security.authentication.biometrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.biometrics.BiometricPrompt;

import com.ixravio.ion.security.authentication.pin.PinUnlockActivity;
import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.Flows;
import com.ixravio.ion.testing.Screen;
import com.ixravio.ion.testing.Steps;

import org.junit.Test;
import org.robolectric.shadows.ShadowBiometricPrompt;

/**
 * Falling back from the biometric prompt to the PIN: any error of the prompt leads to the PIN screen. After the
 * user cancelled the prompt the PIN screen offers biometrics again; after the system's permanent lockout it does
 * not (canShowBiometricUnlock's lockout condition).
 */
public class BiometricFallbackTest extends AppTest {

    @Test
    public void promptErrorsFallBackToThePinScreen() throws Exception {
        Flows.signedIn(driver, browser, "LAKE-OPEN", "alice", "alice-pass");
        Steps.turnOnBiometricUnlock(driver);
        Steps.tapRow(driver, "Lock");

        promptShown();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled");
        driver.waitFor(PinUnlockActivity.class);
        Screen.withText(driver.top(), "Use biometrics").performClick();

        promptShown();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT_PERMANENT, "Locked out");
        driver.waitFor(PinUnlockActivity.class);
        assertFalse(Screen.texts(driver.top()).toString(), Screen.texts(driver.top()).contains("Use biometrics"));

        Steps.typePin(driver, "2580");
        driver.waitUntil("the PIN screen to close", () -> !(driver.top() instanceof PinUnlockActivity));
        assertEquals("unlocked", server.sessions().get(0).status);
    }

    private void promptShown() {
        driver.waitFor(BiometricAuthenticationActivity.class);
        driver.waitUntil("the biometric prompt", () -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        assertTrue(driver.top() instanceof BiometricAuthenticationActivity);
    }
}
