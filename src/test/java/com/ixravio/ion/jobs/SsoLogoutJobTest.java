package com.ixravio.ion.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import com.ixravio.ion.util.PreferenceHelperImpl;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Job: an SSO user logs out from the menu. A dialog asks first (Cancel keeps the session; "Ask me before logging
 * out" can be switched off); the server session is deleted (DELETE api/v2/authn/session) and the session-ended
 * screen waits for the user's "Log in", which starts the app over at the badge screen.
 */
public class SsoLogoutJobTest extends AppTest {
    private static final String QUESTION = "You are about to log out of all apps that share this session.";

    @Test
    public void theUserConfirmsTheLogoutAndTheSessionEndedScreenWaitsForLogIn() throws Exception {
        Screen.withText(Flows.signedIn(driver, browser, "LAKE-OPEN", "alice", "alice-pass"), "Skip").performClick();
        SettingsActivity menu = Steps.backTo(driver, SettingsActivity.class);

        Steps.tapRow(driver, "Log out");
        assertTrue(Screen.texts(menu).contains(QUESTION));
        Screen.withText(menu, "Cancel").performClick();
        driver.settle();
        assertFalse(Screen.texts(menu).contains(QUESTION));
        assertEquals("unlocked", server.sessions().get(0).status);

        Steps.tapRow(driver, "Log out");
        Screen.withText(menu, "Ask me before logging out").performClick();
        Screen.withText(menu, "Log out").performClick();
        SSOSessionEndActivity end = driver.waitFor(SSOSessionEndActivity.class);
        assertTrue(Screen.texts(end).contains("Lakeside Hospital"));
        assertEquals("logged_off", server.sessions().get(0).status);
        assertNull(IonAuthnSessionUtils.getAuthnResponse());
        assertEquals(AuthnState.LOGIN_REQUIRED, IonAuthnApplication.getInstance().getAuthnState());
        assertFalse(new PreferenceHelperImpl(RuntimeEnvironment.getApplication()).remindForLogout());

        // The user logged out: the screen stays until the user taps "Log in".
        Thread.sleep(2500);
        driver.settle();
        assertSame(end, driver.top());
        shadowOf(end).clickMenuItem(R.id.menu_session_end_item_login);
        driver.waitFor(TenantManagementActivity.class);
    }
}
