/*
 * Signs in, then sends one secured request that the Responder answers with 419, and expects
 * Getting Started with the message. After OK, a round trip through the access code screen back to
 * Getting Started must not show the message again.
 */
package com.ixravio.ion.security;

import static org.junit.Assert.assertFalse;

import com.android.volley.Request;
import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.Flows;
import com.ixravio.ion.testing.Probe;
import com.ixravio.ion.testing.Responder;
import com.ixravio.ion.testing.Screen;
import com.ixravio.ion.testing.Steps;

import org.junit.Test;

/** A 419 (this device's access to the tenant was removed): the tenant goes and the user is told, once. */
public class DeprovisionedStatusTest extends AppTest {
    private static final String MESSAGE = "This device no longer has access to Riverside Clinic. You will be logged out.";

    @Test
    public void a419RemovesTheTenantAndTellsTheUserOnce() throws Exception {
        IonActivity screen = (IonActivity) Flows.signedIn(driver, browser, "CLINIC-OPEN", "alice", "alice-pass");
        Responder service = new Responder().then(419);
        screen.addRequest(new Probe(Request.Method.GET, service.url("/inbox"), screen).request);

        // Getting Started is awaited first, because the 419 handling removes the tenant and
        // returns there, and the dialog appears on that screen.
        GettingStartedActivity start = driver.waitFor(GettingStartedActivity.class);
        Steps.waitForText(driver, MESSAGE);
        Screen.withText(start, "OK").performClick();
        driver.settle();

        start.findViewById(R.id.btnGetStarted).performClick();
        driver.waitFor(AccessCodeActivity.class).onBackPressed();
        driver.waitFor(GettingStartedActivity.class);
        assertFalse(Screen.texts(driver.top()).contains(MESSAGE));
        service.stop();
    }
}
