package com.ixravio.ion.security.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixravio.ion.security.SSOSessionEndActivity;
import com.ixravio.ion.security.TenantManagementActivity;
import com.ixravio.ion.security.authentication.pin.PinCreateWizardActivity;
import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.Flows;
import com.ixravio.ion.testing.OtherApp;
import com.ixravio.ion.testing.Screen;

import org.junit.Test;

/**
 * The sign-in gate of an SSO session that has ended on the server while the app was away: opening the app shows
 * that the session ended, and two seconds later the badge screen, from where the user signs in again.
 */
public class SSOAuthenticationManagerGateTest extends AppTest {

    @Test
    public void anEndedSessionShowsTheSessionEndThenTheBadgeScreen() throws Exception {
        Flows.signedIn(driver, browser, "LAKE-OPEN", "bob", "bob-pass");
        Screen.withText(driver.waitFor(PinCreateWizardActivity.class), "Not now").performClick();
        driver.finishAll();
        assertEquals(204, new OtherApp(server).signOut());

        driver.launch();
        assertTrue(Screen.texts(driver.waitFor(SSOSessionEndActivity.class)).contains("Lakeside Hospital"));
        driver.waitFor(TenantManagementActivity.class);
    }
}
