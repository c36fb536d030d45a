package com.ixravio.ion.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixravio.ion.security.authentication.biometrics.BiometricCreateWizardActivity;
import com.ixravio.ion.security.authentication.pin.PinCreateWizardActivity;
import com.ixravio.ion.security.authentication.pin.PinEntryActivity;
import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.Flows;
import com.ixravio.ion.testing.Screen;
import com.ixravio.ion.testing.Steps;

import org.junit.Test;

/**
 * Creating a PIN: bob (no PIN) signs in, the PIN wizard offers one, he enters a PIN twice; an obvious PIN is
 * refused by the server, the next one is kept, and biometric unlock is offered next.
 */
public class PinCreateJobTest extends AppTest {

    @Test
    public void theWizardLeadsToAPinTheServerKeeps() throws Exception {
        Flows.signedIn(driver, browser, "CLINIC-OPEN", "bob", "bob-pass");
        Screen.withText(driver.waitFor(PinCreateWizardActivity.class), "Create PIN").performClick();
        driver.waitFor(PinEntryActivity.class);

        Steps.typePin(driver, "1234");
        Steps.later(driver, 800);
        Steps.waitForText(driver, "Confirm PIN");
        Steps.typePin(driver, "1234");
        Steps.waitForText(driver, "PIN too simple");
        assertNull(server.pin("bob"));

        Screen.withText(driver.top(), "Continue").performClick();
        driver.settle();
        Steps.typePin(driver, "1357");
        Steps.later(driver, 800);
        Steps.typePin(driver, "1357");
        Steps.waitForText(driver, "PIN created");
        assertEquals("1357", server.pin("bob"));

        Screen.withText(driver.top(), "Done").performClick();
        driver.settle();
        driver.waitFor(BiometricCreateWizardActivity.class);   // with a PIN, biometric unlock is offered next
    }
}
