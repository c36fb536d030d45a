package com.ixravio.ion.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ixravio.android.orion.SettingsActivity;
import com.ixravio.ion.security.IonAuthnHelper;
import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.Flows;
import com.ixravio.ion.testing.Screen;
import com.ixravio.ion.testing.Steps;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Job: a host app's pre-login hooks run, in the order registered, before the SSO login page opens; a pre-logout
 * hook that answers FALSE or throws keeps the user signed in, and once it is unregistered the logout goes through.
 */
public class LoginLogoutHooksJobTest extends AppTest {

    @Test
    public void hooksRunBeforeTheLoginPageAndAVetoingLogoutHookKeepsTheSession() throws Exception {
        List<String> ran = new CopyOnWriteArrayList<>();
        IonAuthnHelper.registerPreLoginHook(() -> ran.add("save drafts, login page open: " + !driver.external().isEmpty()));
        IonAuthnHelper.registerPreLoginHook(() -> ran.add("clear cache"));
        Flows.signedIn(driver, browser, "LAKE-OPEN", "bob", "bob-pass");
        assertEquals(Arrays.asList("save drafts, login page open: false", "clear cache"), ran);

        Callable<Boolean> unsavedWork = () -> false;
        IonAuthnHelper.registerPreLogoutHook(unsavedWork);
        Steps.backTo(driver, SettingsActivity.class);
        logOut();
        Steps.later(driver, 1000);
        assertEquals("unlocked", server.sessions().get(0).status);
        assertFalse(Flows.dialogShown());

        IonAuthnHelper.unRegisterPreLogoutHook(unsavedWork);

        // A hook that throws keeps the session as well, and the next logout is not taken for one in progress.
        Callable<Boolean> failingHook = () -> {
            throw new IllegalStateException("drafts cannot be saved");
        };
        IonAuthnHelper.registerPreLogoutHook(failingHook);
        logOut();
        Steps.later(driver, 1000);
        assertEquals("unlocked", server.sessions().get(0).status);

        IonAuthnHelper.unRegisterPreLogoutHook(failingHook);
        logOut();
        driver.waitUntil("the server session ended", () -> "logged_off".equals(server.sessions().get(0).status));
    }

    /** The menu's Log out, confirmed in the dialog that asks first. */
    private void logOut() {
        Steps.tapRow(driver, "Log out");
        Steps.waitForText(driver, "You are about to log out of all apps that share this session.");
        Screen.withText(driver.top(), "Log out").performClick();
        driver.settle();
    }
}
