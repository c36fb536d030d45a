/*
 * Signs alice in and skips the biometric wizard, then starts the security settings screen with an
 * explicit intent. It checks that the screen shows the buttons for an existing PIN, turns
 * biometric unlock on with the switch, and follows Change PIN into PIN entry.
 */
package com.ixravio.ion.jobs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CompoundButton;

import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.R;
import com.ixravio.ion.security.SecuritySettingsActivity;
import com.ixravio.ion.security.authentication.biometrics.BiometricCreateWizardActivity;
import com.ixravio.ion.security.authentication.biometrics.BiometricUtils;
import com.ixravio.ion.security.authentication.pin.PinEntryActivity;
import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.Flows;
import com.ixravio.ion.testing.Screen;
import com.ixravio.ion.testing.Steps;

import org.junit.Test;

import java.util.List;

/**
 * The security settings screen of alice (PIN 2580), opened by the host app after sign-in: Change and Remove PIN,
 * and the biometric unlock switch (the feature flag is on) that turns biometric unlock on.
 */
public class SecuritySettingsJobTest extends AppTest {

    @Test
    public void pinButtonsAndTheBiometricSwitch() throws Exception {
        Flows.signedIn(driver, browser, "CLINIC-OPEN", "alice", "alice-pass");
        // Skipping here leaves biometric unlock off, so the switch below starts out unchecked.
        shadowOf(driver.waitFor(BiometricCreateWizardActivity.class)).clickMenuItem(R.id.biometric_skip_menu);
        driver.settle();

        SecuritySettingsActivity settings = (SecuritySettingsActivity) driver.start(
                new Intent(IonApplication.getInstance(), SecuritySettingsActivity.class));
        List<String> shown = Screen.texts(settings);
        assertTrue(shown.toString(), shown.contains("Change PIN") && shown.contains("Remove PIN"));
        // Neither the no-PIN button nor the unavailable message may appear alongside the PIN
        // buttons.
        assertFalse(shown.contains("Create PIN") || shown.contains("PIN settings unavailable"));

        CompoundButton biometric = settings.findViewById(R.id.biometric_unlock_switch);
        assertTrue(biometric.isShown() && biometric.isEnabled() && !biometric.isChecked());
        biometric.performClick();
        // The click alone must store the preference; no dialog or wizard step is driven before
        // this check.
        assertTrue(BiometricUtils.userBiometricPreference());

        // Change PIN opens PIN entry, which asks for the current PIN first, just as it does from
        // the menu.
        Screen.withText(settings, "Change PIN").performClick();
        driver.waitFor(PinEntryActivity.class);
        Steps.waitForText(driver, "Enter current PIN");
    }
}
