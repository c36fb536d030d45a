package com.ixravio.ion.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixravio.android.orion.SettingsActivity;
import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.SSOAuthnStateTracker;
import com.ixravio.ion.security.SSOLockInterstitialActivity;
import com.ixravio.ion.security.SSOSessionEndActivity;
import com.ixravio.ion.security.authentication.pin.PinCreateWizardActivity;
import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.Flows;
import com.ixravio.ion.testing.OtherApp;
import com.ixravio.ion.testing.Screen;

import org.junit.Test;

import java.lang.reflect.Method;

/**
 * The periodic SSO session check (every 30 s, GET api/v2/authn/session) follows what another app of the suite does
 * with the shared session: locked there, this app shows its lock screen; unlocked there, the lock screen closes;
 * signed out there, this app shows that the session ended.
 */
public class SsoSessionStatusJobTest extends AppTest {

    @Test
    public void theCheckFollowsTheSharedSession() throws Exception {
        OtherApp other = new OtherApp(server);
        Flows.signedIn(driver, browser, "LAKE-OPEN", "bob", "bob-pass");
        Screen.withText(driver.waitFor(PinCreateWizardActivity.class), "Not now").performClick();
        driver.finishAll();
        driver.launch();
        driver.waitFor(SettingsActivity.class);

        assertEquals(200, other.lock());
        check();
        driver.waitFor(SSOLockInterstitialActivity.class);
        assertEquals(AuthnState.PIN_REQUIRED, IonAuthnApplication.getInstance().getAuthnState());

        assertEquals(204, other.unlock());
        check();
        driver.waitFor(SettingsActivity.class);
        assertEquals(AuthnState.LOGGED_IN, IonAuthnApplication.getInstance().getAuthnState());

        assertEquals(204, other.signOut());
        check();
        assertTrue(Screen.texts(driver.waitFor(SSOSessionEndActivity.class)).contains("Lakeside Hospital"));
        assertEquals(AuthnState.LOGIN_REQUIRED, IonAuthnApplication.getInstance().getAuthnState());
    }

    /** One run of the tracker's scheduled check, as its scheduler runs it every 30 s while the app is in front. */
    private void check() throws Exception {
        Method run = SSOAuthnStateTracker.class.getDeclaredMethod("retrieveSessionStatus");
        run.setAccessible(true);
        run.invoke(null);
        driver.settle();
    }
}
