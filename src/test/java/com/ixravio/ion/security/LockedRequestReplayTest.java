/*
 * Drives a signed-in session through a 423 refusal. The queued GET brings up the PIN unlock
 * screen, and once the PIN is typed the same request must reach the service again and succeed. A
 * later 401 on a different request must lead to the login screen instead.
 */
package com.ixravio.ion.security;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.android.volley.Request;
import com.ixravio.android.orion.SettingsActivity;
import com.ixravio.ion.security.authentication.biometrics.BiometricCreateWizardActivity;
import com.ixravio.ion.security.authentication.pin.PinUnlockActivity;
import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.Flows;
import com.ixravio.ion.testing.Probe;
import com.ixravio.ion.testing.Responder;
import com.ixravio.ion.testing.Steps;

import org.junit.Test;

/** A request refused with 423 (session locked) waits for the PIN unlock and is then sent again. */
public class LockedRequestReplayTest extends AppTest {

    @Test
    public void aRequestRefusedWith423IsSentAgainOnceThePinUnlocksAndALaterRefusalAsksAgain() throws Exception {
        Flows.signedIn(driver, browser, "CLINIC-OPEN", "alice", "alice-pass");
        // Skipping biometric setup leaves the PIN as the unlock path that typePin drives below.
        shadowOf(driver.waitFor(BiometricCreateWizardActivity.class)).clickMenuItem(R.id.biometric_skip_menu);
        IonActivity home = Steps.backTo(driver, SettingsActivity.class);
        Responder service = new Responder().then(423);
        Probe inbox = new Probe(Request.Method.GET, service.url("/inbox"), home);
        home.addRequest(inbox.request);

        driver.waitFor(PinUnlockActivity.class);
        Steps.typePin(driver, "2580");
        driver.waitUntil("the inbox read again", () -> inbox.heard("response {ok=true}"));
        // Two received requests are the refused original plus exactly one replay.
        assertEquals(2, service.received().size());

        // The next answer becomes 401, and the test ends once LoginActivity appears.
        service.then(401);
        Probe order = new Probe(Request.Method.POST, service.url("/orders"), home);
        home.addRequest(order.request);
        driver.waitFor(LoginActivity.class);
        service.stop();
    }
}
