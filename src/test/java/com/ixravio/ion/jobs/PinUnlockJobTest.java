package com.ixravio.ion.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.ixravio.android.orion.SettingsActivity;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.R;
import com.ixravio.ion.security.authentication.biometrics.BiometricCreateWizardActivity;
import com.ixravio.ion.security.authentication.pin.PinUnlockActivity;
import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.Flows;
import com.ixravio.ion.testing.Steps;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Unlocking with the PIN: alice (PIN 2580) signs in with SSO, skips biometric unlock, locks the session from the
 * menu; the PIN screen shows, a wrong PIN is answered with a message (and so is a 404 page that is not JSON), her
 * PIN unlocks the session.
 */
public class PinUnlockJobTest extends AppTest {

    @Test
    public void aLockedSessionIsUnlockedWithThePin() throws Exception {
        Flows.signedIn(driver, browser, "LAKE-OPEN", "alice", "alice-pass");
        shadowOf(driver.waitFor(BiometricCreateWizardActivity.class)).clickMenuItem(R.id.biometric_skip_menu);
        Steps.backTo(driver, SettingsActivity.class);
        Steps.tapRow(driver, "Lock");
        driver.waitFor(PinUnlockActivity.class);
        assertEquals("locked", server.sessions().get(0).status);

        Steps.typePin(driver, "1111");
        Steps.waitForText(driver, "Incorrect PIN. Try again.");
        assertEquals(1, server.failedPinAttempts("alice"));

        // A gateway in front of the server answers the next unlock with its own 404 page.
        HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gateway.createContext("/", exchange -> {
            byte[] page = "<html><body>Not Found</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(404, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        gateway.start();
        IonAuthnApplication.getInstance().customBaseUrl = "http://127.0.0.1:" + gateway.getAddress().getPort();
        Steps.typePin(driver, "2580");
        Steps.waitForText(driver, "Incorrect PIN. Try again.");
        IonAuthnApplication.getInstance().customBaseUrl = null;
        gateway.stop(0);

        Steps.typePin(driver, "2580");
        driver.waitUntil("the PIN screen to close", () -> !(driver.top() instanceof PinUnlockActivity));
        assertEquals("unlocked", server.sessions().get(0).status);
        assertEquals(0, server.failedPinAttempts("alice"));
    }
}
