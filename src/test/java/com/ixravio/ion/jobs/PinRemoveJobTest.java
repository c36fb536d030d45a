package com.ixravio.ion.jobs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.ixravio.android.orion.SettingsActivity;
import com.ixravio.ion.security.R;
import com.ixravio.ion.security.authentication.biometrics.BiometricCreateWizardActivity;
import com.ixravio.ion.security.authentication.pin.PinRemoveWizardActivity;
import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.Flows;
import com.ixravio.ion.testing.Screen;
import com.ixravio.ion.testing.Steps;

import org.junit.Test;

/**
 * Removing the PIN: alice signs in, skips biometric unlock, picks Remove PIN in the menu and confirms; the
 * server forgets her PIN and the screen tells her so.
 */
public class PinRemoveJobTest extends AppTest {

    @Test
    public void theConfirmedRemovalReachesTheServer() throws Exception {
        Flows.signedIn(driver, browser, "CLINIC-OPEN", "alice", "alice-pass");
        shadowOf(driver.waitFor(BiometricCreateWizardActivity.class)).clickMenuItem(R.id.biometric_skip_menu);
        Steps.backTo(driver, SettingsActivity.class);
        Steps.tapRow(driver, "Remove PIN");

        driver.waitFor(PinRemoveWizardActivity.class).findViewById(R.id.pin_remove_button).performClick();
        Steps.waitForText(driver, "PIN removed");
        assertNull(server.pin("alice"));

        Screen.withText(driver.top(), "Done").performClick();
        driver.settle();
        assertFalse(driver.top() instanceof PinRemoveWizardActivity);
    }
}
