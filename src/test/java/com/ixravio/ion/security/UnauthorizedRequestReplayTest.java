package com.ixravio.ion.security;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertNotNull;

import com.android.volley.Request;
import com.ixravio.android.orion.SettingsActivity;
import com.ixravio.ion.security.authentication.biometrics.BiometricCreateWizardActivity;
import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.Browser;
import com.ixravio.ion.testing.Flows;
import com.ixravio.ion.testing.Probe;
import com.ixravio.ion.testing.Responder;
import com.ixravio.ion.testing.Steps;

import org.junit.Test;

import java.util.Collections;
import java.util.List;

/** A request refused with 401 waits for the user's new login and is sent again only into the same session. */
public class UnauthorizedRequestReplayTest extends AppTest {

    @Test
    public void aRequestRefusedWith401IsSentAgainAfterTheLoginOnlyWhileTheSessionStaysTheSame() throws Exception {
        Flows.signedIn(driver, browser, "CLINIC-OPEN", "alice", "alice-pass");
        shadowOf(driver.waitFor(BiometricCreateWizardActivity.class)).clickMenuItem(R.id.biometric_skip_menu);
        IonActivity screen = Steps.backTo(driver, SettingsActivity.class);
        Responder service = new Responder().then(401);
        Probe first = new Probe(Request.Method.POST, service.url("/orders"), screen);
        screen.addRequest(first.request);
        driver.waitFor(LoginActivity.class);
        // The same browser signs in again: the server takes its session up again.
        Flows.signIn(driver, browser, "alice", "alice-pass");
        driver.waitUntil("the order sent again", () -> first.heard("response {ok=true}"));
        List<Responder.Received> sent = service.received();
        assertEquals(2, sent.size());
        assertNotNull(sent.get(1).headers.get("Ixravio-Session-ID"));
        assertEquals(sent.get(0).headers.get("Ixravio-Session-ID"), sent.get(1).headers.get("Ixravio-Session-ID"));

        service.then(401);
        Probe second = new Probe(Request.Method.POST, service.url("/orders"), screen);
        screen.addRequest(second.request);
        driver.waitFor(LoginActivity.class);
        // A browser without that session signs in to a new one: the held order is dropped, the app starts over.
        Flows.signIn(driver, new Browser(), "alice", "alice-pass");
        driver.waitUntil("the app's main screen in the new session",
                () -> server.sessions().size() == 2 && driver.top() instanceof SettingsActivity);
        driver.settle();
        assertEquals(3, service.received().size());
        assertEquals(Collections.singletonList("interrupted"), second.events);
        service.stop();
    }
}
