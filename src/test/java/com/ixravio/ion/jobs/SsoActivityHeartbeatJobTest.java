package com.ixravio.ion.jobs;

import static org.junit.Assert.assertEquals;

import com.ixravio.android.orion.SettingsActivity;
import com.ixravio.ion.security.SSOActivityTransmitter;
import com.ixravio.ion.security.authentication.pin.PinCreateWizardActivity;
import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.Flows;
import com.ixravio.ion.testing.Screen;

import org.junit.Test;

/**
 * The SSO activity heartbeat: every 30 s the app tells the session service (POST session-api/v2/activity) how long
 * the user has been idle, in whole seconds, as long as that is at most 30 s. The idle time is wall-clock time, so
 * the test waits for real; it runs the heartbeat itself instead of its 30 s schedule.
 */
public class SsoActivityHeartbeatJobTest extends AppTest {

    @Test
    public void idleSecondsReachTheSessionService() throws Exception {
        Flows.signedIn(driver, browser, "LAKE-OPEN", "bob", "bob-pass");
        Screen.withText(driver.waitFor(PinCreateWizardActivity.class), "Not now").performClick();
        driver.finishAll();
        SettingsActivity menu = (SettingsActivity) driver.launch();
        menu.onUserInteraction();
        SSOActivityTransmitter.stopActivityScheduler();

        Thread.sleep(2100);
        SSOActivityTransmitter.sendUserActivity();
        driver.waitUntil("2 idle seconds sent", () -> server.sessions().get(0).lastElapsedTime == 2);

        Thread.sleep(29000);
        SSOActivityTransmitter.sendUserActivity();
        Thread.sleep(500);
        driver.settle();
        assertEquals(2, server.sessions().get(0).lastElapsedTime);
    }
}
