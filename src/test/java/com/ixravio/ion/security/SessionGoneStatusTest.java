/*
 * Signs alice in and sends one GET that the responder answers with 410. The app must then show the
 * login screen while the sign-in server still holds one session marked unlocked.
 */
package com.ixravio.ion.security;

import static org.junit.Assert.assertEquals;

import com.android.volley.Request;
import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.Flows;
import com.ixravio.ion.testing.Probe;
import com.ixravio.ion.testing.Responder;

import org.junit.Test;

/** A 410 (the service no longer knows this client's session) logs out on this device only. */
public class SessionGoneStatusTest extends AppTest {

    @Test
    public void a410LogsOutOnThisDeviceAndLeavesTheServerSessionAlone() throws Exception {
        IonActivity screen = (IonActivity) Flows.signedIn(driver, browser, "CLINIC-OPEN", "alice", "alice-pass");
        Responder service = new Responder().then(410);
        screen.addRequest(new Probe(Request.Method.GET, service.url("/inbox"), screen).request);

        driver.waitFor(LoginActivity.class);
        // One session still marked unlocked means the 410 led to no server-side delete or lock.
        assertEquals(1, server.sessions().size());
        assertEquals("unlocked", server.sessions().get(0).status);
        service.stop();
    }
}
