package com.ixravio.ion.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.os.SystemClock;

import com.ixravio.android.orion.SettingsActivity;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.R;
import com.ixravio.ion.security.TimeoutTracker;
import com.ixravio.ion.security.authentication.biometrics.BiometricCreateWizardActivity;
import com.ixravio.ion.security.authentication.pin.PinUnlockActivity;
import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.Flows;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * The inactivity lock of a web-login session: signing in sets an alarm at the server's lock timeout (15 min); a
 * touch on the screen pushes it back; when it goes off the PIN screen covers the menu without the user doing
 * anything.
 */
public class InactivityLockJobTest extends AppTest {

    @Test
    public void theLockAlarmBringsUpThePinScreen() throws Exception {
        Flows.signedIn(driver, browser, "CLINIC-OPEN", "alice", "alice-pass");
        shadowOf(driver.waitFor(BiometricCreateWizardActivity.class)).clickMenuItem(R.id.biometric_skip_menu);
        driver.finishAll();
        driver.launch();
        SettingsActivity menu = driver.waitFor(SettingsActivity.class);
        assertEquals(15 * 60 * 1000, alarm().triggerAtTime - SystemClock.elapsedRealtime(), 1000);

        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        TimeoutTracker.lastBroadcastUpdate = 0;   // the wall clock (not moved by Robolectric) is past the 10 s throttle too
        menu.onUserInteraction();
        driver.settle();
        assertEquals(15 * 60 * 1000, alarm().triggerAtTime - SystemClock.elapsedRealtime(), 1000);

        ShadowSystemClock.advanceBy(Duration.ofMinutes(15));
        alarm().operation.send();
        driver.waitFor(PinUnlockActivity.class);
    }

    /** The one alarm the app has set (the latest one for the same user and delay replaces the earlier). */
    private static ShadowAlarmManager.ScheduledAlarm alarm() {
        ShadowAlarmManager alarms = shadowOf(IonApplication.getInstance().getSystemService(AlarmManager.class));
        assertEquals(1, alarms.getScheduledAlarms().size());
        return alarms.peekNextScheduledAlarm();
    }
}
