/*
 * Signs alice in through Flows, then sends a GET from a Probe through the application's Volley
 * queue to a separate Responder service and checks the headers that service recorded. The session
 * id from the sign-in server is expected both inside the Cookie header and as Ixravio-Session-ID,
 * next to app, device, tenant and user headers.
 */
package com.ixravio.ion.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.android.volley.Request;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.Flows;
import com.ixravio.ion.testing.Probe;
import com.ixravio.ion.testing.Responder;

import org.junit.Test;

import java.util.Map;

/**
 * Job: a host app's request through the application's queue (IonAuthnApplication.getQueue) reaches its service
 * with the Ixravio headers and the session cookie of the signed-in user, and the parsed answer reaches the
 * request's listener.
 */
public class AppRequestQueueJobTest extends AppTest {

    @Test
    public void aRequestCarriesTheIxravioHeadersAndTheSessionCookieAndItsAnswerIsParsed() throws Exception {
        Flows.signedIn(driver, browser, "CLINIC-OPEN", "alice", "alice-pass");
        // Index 0 is taken as the session this sign-in created.
        String session = server.sessions().get(0).id;
        Responder service = new Responder();
        Probe inbox = new Probe(Request.Method.GET, service.url("/inbox"), IonAuthnApplication.getInstance());
        IonAuthnApplication.getInstance().getQueue().add(inbox.request);

        // Waiting until the probe heard the parsed answer also ensures the request reached the
        // service before received() is read.
        driver.waitUntil("the answer", () -> inbox.heard("response {ok=true}"));
        Map<String, String> sent = service.received().get(0).headers;
        // The cookie value is the bare session id under the name _ion_server_session.
        assertEquals("_ion_server_session=" + session, sent.get("Cookie"));
        assertEquals(session, sent.get("Ixravio-Session-ID"));
        assertEquals("com.ixravio.ion.security", sent.get("Ixravio-App-ID"));
        assertEquals("1.0", sent.get("Ixravio-App-Version"));
        assertEquals("Android 35", sent.get("Ixravio-Device-OS"));
        assertEquals("clinic", sent.get("Ixravio-Tenant-Key"));
        assertEquals("alice", sent.get("Ixravio-User-Name"));
        // The correlation id is only checked for presence, since no fixed value is expected.
        assertNotNull(sent.get("Ixravio-Correlation-ID"));
        service.stop();
    }
}
