package com.ixravio.ion.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixravio.android.orion.SettingsActivity;
import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.SSOSessionEndActivity;
import com.ixravio.ion.security.TenantManagementActivity;
import com.ixravio.ion.security.authentication.SSOAuthzManager;
import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.Flows;
import com.ixravio.ion.testing.Screen;
import com.ixravio.ion.testing.Steps;

import org.junit.Test;

/**
 * Job: single logout of an SSO session through the authz service (SSOAuthzManager.logout: POST session-api/v2/slo
 * with the session id). The service answers success, so the app logs out on this device only (logoutClientOnly);
 * the session-ended screen, not asked for by the user, starts the app over by itself after 2 s.
 */
public class SsoSingleLogoutJobTest extends AppTest {

    @Test
    public void theAuthzServiceEndsTheSessionAndTheAppStartsOverByItself() throws Exception {
        Screen.withText(Flows.signedIn(driver, browser, "LAKE-OPEN", "alice", "alice-pass"), "Skip").performClick();
        SettingsActivity menu = Steps.backTo(driver, SettingsActivity.class);

        SSOAuthzManager.Factory.get().logout(menu);
        SSOSessionEndActivity end = driver.waitFor(SSOSessionEndActivity.class);
        assertTrue(Screen.texts(end).contains("Lakeside Hospital"));
        assertEquals("logged_off", server.sessions().get(0).status);
        assertEquals(AuthnState.LOGIN_REQUIRED, IonAuthnApplication.getInstance().getAuthnState());

        long ended = System.currentTimeMillis();
        driver.waitFor(TenantManagementActivity.class);
        assertTrue(System.currentTimeMillis() - ended >= 1900);
        assertEquals("/api/v2/authn/login", Flows.browserPage(driver).getData().getPath());
        assertEquals(1, server.sessions().size());
    }
}
