package com.ixravio.ion.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ixravio.android.orion.SettingsActivity;
import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.Flows;
import com.ixravio.ion.testing.Screen;
import com.ixravio.ion.testing.Steps;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The logout follow-up page (the SSO logout answer names a page the browser must show): SSOLogoutActivity opens it
 * in a Custom Tab; when the user comes back, it logs out on this device if asked to, and closes.
 */
public class SSOLogoutActivityTest extends AppTest {

    @Test
    public void theFollowUpPageOpensAndComingBackLogsOutOnThisDevice() throws Exception {
        Screen.withText(Flows.signedIn(driver, browser, "LAKE-OPEN", "alice", "alice-pass"), "Skip").performClick();
        Steps.backTo(driver, SettingsActivity.class);
        String followUp = server.baseUrl(true) + "/goodbye";

        SSOLogoutActivity screen = (SSOLogoutActivity) driver.start(new Intent(RuntimeEnvironment.getApplication(),
                SSOLogoutActivity.class).putExtra(SSOLogoutActivity.LOGOUT_EXTRA, followUp)
                .putExtra(SSOLogoutActivity.LOGOUT_EXTRA_CLIENT, true));
        assertEquals(followUp, Flows.browserPage(driver).getDataString());
        assertEquals(AuthnState.LOGGED_IN, IonAuthnApplication.getInstance().getAuthnState());

        driver.backFromExternal();
        driver.waitFor(SSOSessionEndActivity.class);
        assertTrue(screen.isFinishing() || screen.isDestroyed());
        assertEquals(AuthnState.LOGIN_REQUIRED, IonAuthnApplication.getInstance().getAuthnState());
        assertEquals("unlocked", server.sessions().get(0).status);
    }
}
