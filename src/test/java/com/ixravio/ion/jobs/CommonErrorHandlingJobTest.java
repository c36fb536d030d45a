/*
 * Signs alice in, then sends a POST through the signed-in screen's own request queue to a local
 * responder whose first answer is 503. The test waits for the shared server-error dialog and taps
 * Retry, then expects the probe to hear the ok response.
 */
package com.ixravio.ion.jobs;

import static org.junit.Assert.assertEquals;

import com.android.volley.Request;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.Flows;
import com.ixravio.ion.testing.Probe;
import com.ixravio.ion.testing.Responder;
import com.ixravio.ion.testing.Screen;

import org.junit.Test;

/** Job: a signed-in user's request fails on the server; the shared error handling offers Retry, which resends it. */
public class CommonErrorHandlingJobTest extends AppTest {

    @Test
    public void aFailedRequestIsSentAgainFromTheServerErrorDialog() throws Exception {
        IonActivity screen = (IonActivity) Flows.signedIn(driver, browser, "CLINIC-OPEN", "alice", "alice-pass");
        Responder service = new Responder().then(503);
        Probe orders = new Probe(Request.Method.POST, service.url("/orders"), screen);
        screen.addRequest(orders.request);

        driver.waitUntil("the server error dialog",
                () -> Screen.texts(screen).contains("Ion cannot reach its server right now. Please try again."));
        Screen.withText(screen, "Retry").performClick();

        driver.waitUntil("the answer", () -> orders.heard("response {ok=true}"));
        // There are exactly two requests: the one answered with 503 and the one Retry resent.
        assertEquals(2, service.received().size());
        service.stop();
    }
}
