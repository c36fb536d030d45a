package com.ixravio.ion.security.authentication.biometrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.R;
import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.Flows;
import com.ixravio.ion.testing.Screen;
import com.ixravio.ion.testing.Steps;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

/**
 * The biometric set-up wizard on a device without an enrolled fingerprint or face: it explains and sends the
 * user to the device help in the browser; Skip stops the offer.
 */
public class BiometricWizardTest extends AppTest {

    @Before
    public void nothingEnrolled() {
        // Robolectric's biometric manager answers a set authenticator type as the status: 11 = none enrolled.
        ShadowBiometricManager device = Shadow.extract(
                IonApplication.getInstance().getSystemService(android.hardware.biometrics.BiometricManager.class));
        device.setAuthenticatorType(android.hardware.biometrics.BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED);
    }

    @Test
    public void moreInformationOpensTheHelpAndSkipStopsTheOffer() throws Exception {
        Flows.signedIn(driver, browser, "CLINIC-OPEN", "alice", "alice-pass");
        BiometricCreateWizardActivity wizard = driver.waitFor(BiometricCreateWizardActivity.class);
        Steps.waitForText(driver, "No fingerprint or face is enrolled on this device. Enroll one in the device settings to use biometric unlock.");

        Screen.withText(wizard, "More information").performClick();
        driver.settle();
        Intent help = driver.takeExternal();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("https://support.google.com/android/?hl=en#topic=7313011", help.getDataString());

        shadowOf(wizard).clickMenuItem(R.id.biometric_skip_menu);
        driver.settle();
        assertFalse(driver.top() instanceof BiometricCreateWizardActivity);
        assertFalse(BiometricManager.Factory.get().startBiometricWizard((IonActivity) driver.top()));
    }
}
