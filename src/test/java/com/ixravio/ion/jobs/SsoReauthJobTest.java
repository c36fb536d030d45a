package com.ixravio.ion.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.android.volley.Request;
import com.ixravio.android.orion.SettingsActivity;
import com.ixravio.ion.security.SSOLockInterstitialActivity;
import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.Flows;
import com.ixravio.ion.testing.Probe;
import com.ixravio.ion.testing.Responder;
import com.ixravio.ion.testing.Screen;
import com.ixravio.ion.testing.Steps;

import org.junit.Test;

import java.util.List;

/**
 * Job: reauthentication of an SSO user. A request refused with 401 is held; the reauthentication screen (request
 * 203) asks the user to continue to the tenant's reauth page; once signed in again into the same session the held
 * request is sent again.
 */
public class SsoReauthJobTest extends AppTest {

    @Test
    public void aRequestRefusedWith401IsSentAgainAfterTheUserSignsInAgain() throws Exception {
        Screen.withText(Flows.signedIn(driver, browser, "LAKE-OPEN", "alice", "alice-pass"), "Skip").performClick();
        SettingsActivity menu = Steps.backTo(driver, SettingsActivity.class);
        String session = server.sessions().get(0).id;
        Responder service = new Responder().then(401);
        Probe order = new Probe(Request.Method.POST, service.url("/orders"), menu);
        menu.addRequest(order.request);

        SSOLockInterstitialActivity reauth = driver.waitFor(SSOLockInterstitialActivity.class);
        assertTrue(Screen.texts(reauth).contains("Lakeside Hospital"));
        assertTrue(Screen.texts(reauth).contains("alice"));
        reauth.continueButton.performClick();
        Uri page = Flows.browserPage(driver).getData();
        assertEquals("/api/v2/authn/reauth/lakeside", page.getPath());
        assertEquals(session, page.getQueryParameter("assize"));

        // The browser still has the session: signing in again takes it up (the same session id).
        String back = browser.signIn(page.toString(), "alice", "alice-pass");
        driver.start(new Intent(Intent.ACTION_VIEW, Uri.parse(back)));
        driver.waitUntil("the order sent again", () -> order.heard("response {ok=true}"));
        driver.waitFor(SettingsActivity.class);
        List<Responder.Received> sent = service.received();
        assertEquals(2, sent.size());
        assertEquals(session, sent.get(1).headers.get("Ixravio-Session-ID"));
        assertEquals(1, server.sessions().size());
        service.stop();
    }
}
