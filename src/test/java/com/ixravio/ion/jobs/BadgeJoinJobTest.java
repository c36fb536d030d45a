package com.ixravio.ion.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.ixravio.android.orion.SettingsActivity;
import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.R;
import com.ixravio.ion.security.SSOSessionEndActivity;
import com.ixravio.ion.security.TenantManagementActivity;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.Flows;
import com.ixravio.ion.testing.Screen;
import com.ixravio.ion.testing.Steps;

import org.junit.Test;

import standin.SignInServer;

/**
 * Job: join an SSO session the browser already has. The badge screen opens the join page; the browser, signed in
 * to Lakeside by another app, returns a one-time code (JOINED_ACTION with tenantId, idsp, principalUri, code), which
 * the badge screen exchanges (session/create): the user is signed in without typing a password.
 */
public class BadgeJoinJobTest extends AppTest {

    @Test
    public void theBrowsersSsoSessionIsJoinedWithoutAPassword() throws Exception {
        Flows.signedIn(driver, browser, "LAKE-OPEN", "bob", "bob-pass");
        driver.launch();
        driver.waitFor(SettingsActivity.class);
        Steps.tapRow(driver, "Log out");
        Screen.withText(driver.top(), "Log out").performClick();   // the dialog's button
        SSOSessionEndActivity ended = driver.waitFor(SSOSessionEndActivity.class);

        // Another app signs bob in to Lakeside in the browser.
        browser.signIn(server.baseUrl(true) + "/api/v2/authn/login/lakeside?appId=com.other.app", "bob", "bob-pass");
        SignInServer.Session browserSession = server.sessions().get(server.sessions().size() - 1);

        shadowOf(ended).clickMenuItem(R.id.menu_session_end_item_login);
        driver.waitFor(TenantManagementActivity.class);
        driver.waitUntil("the join page", () -> !driver.external().isEmpty());
        browser.open(driver.takeExternal().getDataString());
        assertTrue(browser.location, browser.location.startsWith("com.ixravio.ion.security://authn/complete?code="));
        driver.start(new Intent(Intent.ACTION_VIEW, Uri.parse(browser.location)));

        driver.waitUntil("signed in", () -> IonAuthnApplication.getInstance().getAuthnState() == AuthnState.LOGGED_IN);
        assertEquals(browserSession.id, IonAuthnSessionUtils.getAuthnResponse().getSessionId());
        assertTrue(driver.external().toString(), driver.external().isEmpty());   // no sign-in page was opened
    }
}
