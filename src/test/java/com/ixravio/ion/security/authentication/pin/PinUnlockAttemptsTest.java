/*
 * Signs alice in at the SSO tenant and skips the biometric wizard, so Lock opens the PIN screen
 * directly. It then enters three wrong PINs and follows the too-many-attempts dialog to the SSO
 * lock screen.
 */
package com.ixravio.ion.security.authentication.pin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.ixravio.android.orion.SettingsActivity;
import com.ixravio.ion.security.R;
import com.ixravio.ion.security.SSOLockInterstitialActivity;
import com.ixravio.ion.security.authentication.biometrics.BiometricCreateWizardActivity;
import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.Flows;
import com.ixravio.ion.testing.Screen;
import com.ixravio.ion.testing.Steps;

import org.junit.Test;

/**
 * Too many wrong PINs on the lock screen: the server's PIN_ATTEMPTS_EXCEEDED answer brings the too-many-attempts
 * dialog, whose button leads to signing in again.
 */
public class PinUnlockAttemptsTest extends AppTest {

    @Test
    public void theThirdWrongPinAsksToSignInAgain() throws Exception {
        Flows.signedIn(driver, browser, "LAKE-OPEN", "alice", "alice-pass");
        // Skipping biometrics keeps the lock from showing the biometric prompt before the PIN
        // screen.
        shadowOf(driver.waitFor(BiometricCreateWizardActivity.class)).clickMenuItem(R.id.biometric_skip_menu);
        Steps.backTo(driver, SettingsActivity.class);
        Steps.tapRow(driver, "Lock");
        driver.waitFor(PinUnlockActivity.class);

        // The first two wrong PINs bring only the retry message.
        for (String wrong : new String[]{"1111", "2222"}) {
            Steps.typePin(driver, wrong);
            Steps.waitForText(driver, "Incorrect PIN. Try again.");
        }
        Steps.typePin(driver, "3333");
        Steps.waitForText(driver, "Too many attempts");
        // The server has counted all three wrong PINs, including the one that ended the attempts.
        assertEquals(3, server.failedPinAttempts("alice"));

        Screen.withText(driver.top(), "Continue").performClick();
        Steps.waitForText(driver, "Sign in again");
        // The exact screen class is checked, not just its sign-in text.
        assertEquals(SSOLockInterstitialActivity.class, driver.top().getClass());
    }
}
