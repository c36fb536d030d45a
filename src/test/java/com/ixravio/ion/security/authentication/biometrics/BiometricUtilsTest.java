/*
 * Signs alice in and turns biometric unlock on in the wizard. It then switches each condition of
 * BiometricUtils.canShowBiometricUnlock off in turn, through Robolectric's biometric manager
 * shadow or the app's own flags. After each change it checks that the answer becomes false.
 */
package com.ixravio.ion.security.authentication.biometrics;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.Flows;
import com.ixravio.ion.testing.Screen;
import com.ixravio.ion.testing.Steps;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

/**
 * canShowBiometricUnlock for alice (PIN, biometric unlock turned on in the wizard): each of the device's
 * hardware, an enrolled biometric, the user's choice and the lockout must allow it.
 */
public class BiometricUtilsTest extends AppTest {

    @Test
    public void eachConditionCanRuleBiometricUnlockOut() throws Exception {
        Context app = IonApplication.getInstance();
        Flows.signedIn(driver, browser, "CLINIC-OPEN", "alice", "alice-pass");
        Screen.withText(driver.waitFor(BiometricCreateWizardActivity.class), "Turn on biometric unlock").performClick();
        Steps.waitForText(driver, "Biometric unlock on");
        assertTrue(BiometricUtils.canShowBiometricUnlock(app));

        ShadowBiometricManager device = Shadow.extract(app.getSystemService(android.hardware.biometrics.BiometricManager.class));
        device.setCanAuthenticate(false);   // no hardware
        assertFalse(BiometricUtils.canShowBiometricUnlock(app));
        device.setCanAuthenticate(true);
        // The shadow reports the authenticator type set here as its status, so none-enrolled makes
        // it refuse; setting 0 restores success, as the true result below shows.
        device.setAuthenticatorType(android.hardware.biometrics.BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED);
        assertFalse(BiometricUtils.canShowBiometricUnlock(app));
        device.setAuthenticatorType(0);
        assertTrue(BiometricUtils.canShowBiometricUnlock(app));

        // The attempts flag is cleared again so that the user's choice below is the only condition
        // turned off.
        BiometricUtils.setTooManyAttempts(true);
        assertFalse(BiometricUtils.canShowBiometricUnlock(app));
        BiometricUtils.setTooManyAttempts(false);

        // Turning off the user's choice is the last step, so it is not restored.
        BiometricManager.Factory.get().setUseBiometrics(false);
        assertFalse(BiometricUtils.canShowBiometricUnlock(app));
    }
}
