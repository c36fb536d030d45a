package com.ixravio.ion.security.authentication.pin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;

import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.R;
import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.Flows;
import com.ixravio.ion.testing.Screen;

import org.junit.Test;

/**
 * The PIN wizard's reminder: offered at sign-in to a user without a PIN while reminders are on; the wizard's
 * switch turns the reminder off, and then startPinWizard offers nothing.
 */
public class PinWizardReminderTest extends AppTest {

    @Test
    public void theSwitchTurnsTheOfferOff() throws Exception {
        Flows.signedIn(driver, browser, "CLINIC-OPEN", "bob", "bob-pass");
        PinCreateWizardActivity wizard = driver.waitFor(PinCreateWizardActivity.class);
        CompoundButton remind = wizard.findViewById(R.id.pin_wizard_remind_switch);
        assertTrue(remind.isChecked());

        remind.performClick();
        Screen.withText(wizard, "Not now").performClick();
        driver.settle();
        assertFalse(driver.top() instanceof PinCreateWizardActivity);

        assertFalse(PinManager.Factory.get().startPinWizard((IonActivity) driver.top()));
        driver.settle();
        assertFalse(driver.top() instanceof PinCreateWizardActivity);
    }
}
