package com.ixravio.ion.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.Flows;
import com.ixravio.ion.testing.Steps;

import org.junit.Test;

/**
 * An SSO tenant's access code issued to another user: the app first ends the browser's session of the one
 * who signed in (force logout through the browser), then tells why the code was not claimed. In a class of
 * its own: the SSO session it leaves behind would turn later web logins of the same process into SSO ones.
 */
public class AccessCodeSsoAnotherUserTest extends AppTest {

    @Test
    public void ssoCodeIssuedToAnotherUserSignsTheBrowserOutFirst() throws Exception {
        Flows.enterAccessCode(driver, "LAKE-BOB");
        Flows.signIn(driver, browser, "alice", "alice-pass");

        driver.waitFor(SSOForceLogoutActivity.class);
        driver.waitUntil("the browser's sign-out page", () -> !driver.external().isEmpty());
        browser.open(driver.takeExternal().getDataString());
        driver.start(new Intent(Intent.ACTION_VIEW, Uri.parse(browser.location)));

        Steps.waitForText(driver, "The access code LAKE-BOB was issued to another user.");
        assertTrue(driver.top() instanceof AccessCodeActivity);
        assertEquals("valid", server.accessCodeState("LAKE-BOB"));
    }
}
