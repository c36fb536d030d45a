package com.ixravio.ion.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.os.SystemClock;

import com.ixravio.android.orion.SettingsActivity;
import com.ixravio.ion.security.authentication.biometrics.BiometricCreateWizardActivity;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.Flows;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;

/**
 * The application's timeout receiver keeps the processes of the app in step: when another process signs the user
 * out (it clears the shared session store and sets a 0-delay timeout alarm marked as a login/logout), this process
 * drops its session too and the next screen asks for a sign-in.
 */
public class TimeoutStatusReceiverTest extends AppTest {

    @Test
    public void aSignOutInAnotherProcessEndsTheSessionHere() throws Exception {
        Flows.signedIn(driver, browser, "CLINIC-OPEN", "alice", "alice-pass");
        shadowOf(driver.waitFor(BiometricCreateWizardActivity.class)).clickMenuItem(R.id.biometric_skip_menu);
        driver.finishAll();
        driver.launch();
        driver.waitFor(SettingsActivity.class);

        IonApplication app = IonApplication.getInstance();
        new File(app.getFilesDir(), "session.store").delete();
        TimeoutTracker.scheduleTimeoutEvent(app, 0, "alice");
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.triggerAtTime <= SystemClock.elapsedRealtime()) {
                alarm.operation.send();
            }
        }
        driver.settle();

        assertEquals(AuthnState.LOGIN_REQUIRED, IonAuthnApplication.getInstance().getAuthnState());
        assertNull(IonAuthnSessionUtils.getUser());
        driver.finishAll();
        driver.launch();
        driver.waitFor(LoginActivity.class);
    }
}
