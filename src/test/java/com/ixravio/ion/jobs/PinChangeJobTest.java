package com.ixravio.ion.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.ixravio.android.orion.SettingsActivity;
import com.ixravio.ion.security.R;
import com.ixravio.ion.security.authentication.biometrics.BiometricCreateWizardActivity;
import com.ixravio.ion.security.authentication.pin.PinEntryActivity;
import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.Flows;
import com.ixravio.ion.testing.Steps;

import org.junit.Test;

/**
 * Changing the PIN: alice (PIN 2580) signs in, skips biometric unlock, picks Change PIN in the menu, enters her
 * current PIN, then the new one twice; the server keeps the new one.
 */
public class PinChangeJobTest extends AppTest {

    @Test
    public void theCurrentPinIsCheckedThenTheNewOneKept() throws Exception {
        Flows.signedIn(driver, browser, "CLINIC-OPEN", "alice", "alice-pass");
        shadowOf(driver.waitFor(BiometricCreateWizardActivity.class)).clickMenuItem(R.id.biometric_skip_menu);
        Steps.backTo(driver, SettingsActivity.class);
        Steps.tapRow(driver, "Change PIN");
        driver.waitFor(PinEntryActivity.class);
        Steps.waitForText(driver, "Enter current PIN");

        Steps.typePin(driver, "2580");
        Steps.waitForText(driver, "Enter new PIN");
        Steps.typePin(driver, "1470");
        Steps.later(driver, 800);
        Steps.waitForText(driver, "Confirm new PIN");
        Steps.typePin(driver, "1470");
        Steps.waitForText(driver, "PIN changed");
        assertEquals("1470", server.pin("alice"));
    }
}
