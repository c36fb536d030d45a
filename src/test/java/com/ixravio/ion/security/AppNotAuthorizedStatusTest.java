package com.ixravio.ion.security;

import static org.junit.Assert.assertEquals;

import com.android.volley.Request;
import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.Flows;
import com.ixravio.ion.testing.Probe;
import com.ixravio.ion.testing.Responder;
import com.ixravio.ion.testing.Screen;
import com.ixravio.ion.testing.Steps;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/**
 * A 420 (this app is not authorized for the organization), web-login tenant: the user is told and OK logs out on
 * this device; the app keeps running (only under SSO does it exit).
 */
public class AppNotAuthorizedStatusTest extends AppTest {

    @Test
    public void a420TellsTheUserAndOkLogsOutOnThisDevice() throws Exception {
        IonActivity screen = (IonActivity) Flows.signedIn(driver, browser, "CLINIC-OPEN", "alice", "alice-pass");
        Responder service = new Responder().then(420);
        screen.addRequest(new Probe(Request.Method.GET, service.url("/inbox"), screen).request);

        Steps.waitForText(driver, "Application not authorized");
        List<String> shown = Screen.texts(driver.top());
        assertEquals(Arrays.asList("This application is not authorized for your organization. You will be logged out.", "OK"),
                shown.subList(shown.size() - 2, shown.size()));
        Screen.withText(driver.top(), "OK").performClick();

        driver.waitFor(TenantManagementActivity.class);
        Steps.waitForText(driver, "Riverside Clinic");
        assertEquals("unlocked", server.sessions().get(0).status);
        service.stop();
    }
}
