/*
 * Signs in, skips biometric setup and relaunches to the settings screen. It then adds a bare
 * IonAuthnFragment subclass there and sends a request for the current session through it. After
 * another screen opens and fifteen minutes pass on the clock, Back brings up PIN unlock. A second
 * addRequest then throws, and the first probe has heard nothing more.
 */
package com.ixravio.ion.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.android.volley.Request;
import com.ixravio.android.orion.SettingsActivity;
import com.ixravio.ion.security.authentication.biometrics.BiometricCreateWizardActivity;
import com.ixravio.ion.security.authentication.pin.PinUnlockActivity;
import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.Flows;
import com.ixravio.ion.testing.Probe;
import com.ixravio.ion.testing.Steps;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * A host app's fragment on a secured screen (an IonAuthnFragment on the launcher's IonAuthnActivity): its secured
 * requests go out while it is resumed with the user signed in; once the session has locked, addRequest refuses.
 */
public class IonAuthnFragmentTest extends AppTest {

    /** A host app's fragment. */
    public static class Part extends IonAuthnFragment {
    }

    @Test
    public void addRequestWaitsForTheResumedSignedInFragment() throws Exception {
        Flows.signedIn(driver, browser, "CLINIC-OPEN", "alice", "alice-pass");
        // The biometric wizard follows the first sign-in. Skipping it and finishing all screens
        // lets the relaunch land on the settings screen.
        shadowOf(driver.waitFor(BiometricCreateWizardActivity.class)).clickMenuItem(R.id.biometric_skip_menu);
        driver.finishAll();
        driver.launch();
        SettingsActivity menu = driver.waitFor(SettingsActivity.class);

        Part part = new Part();
        // commitNow runs the transaction before returning, so the fragment is attached before
        // addRequest is called.
        menu.getSupportFragmentManager().beginTransaction().add(part, "part").commitNow();
        Probe probe = probe();
        part.addRequest(probe.request);
        driver.waitUntil("the session answered", () -> !probe.events.isEmpty());
        assertTrue(probe.events.toString(), probe.events.get(0).startsWith("response {status=unlocked"));

        Steps.tapRow(driver, "About");
        // The clock moves while another screen is on top, so the session has locked by the time
        // Back returns.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(15));
        driver.top().onBackPressed();
        driver.waitFor(PinUnlockActivity.class);
        assertThrows(IllegalStateException.class, () -> part.addRequest(probe().request));
        assertEquals(1, probe.events.size());
    }

    private static Probe probe() {
        return new Probe(Request.Method.GET, IonApplication.getInstance().getBaseUrl() + "/authn/session", IonApplication.getInstance());
    }
}
