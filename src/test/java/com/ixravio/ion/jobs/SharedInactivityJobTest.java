package com.ixravio.ion.jobs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.ixravio.android.orion.SettingsActivity;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.R;
import com.ixravio.ion.security.TimeoutTracker;
import com.ixravio.ion.security.authentication.biometrics.BiometricCreateWizardActivity;
import com.ixravio.ion.security.authentication.pin.PinUnlockActivity;
import com.ixravio.ion.session.SharedInactivityReceiver;
import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.Flows;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * The apps of the suite share the inactivity lock through the USER_ACTIVITY broadcast (permission
 * com.ixravio.ion.INACTIVITY): while alice works in another app her session here stays open past the 15 min lock
 * timeout; when bob signs in in another app, her session here locks.
 */
public class SharedInactivityJobTest extends AppTest {

    @Test
    public void activityElsewhereKeepsTheSessionAndAnotherUsersSignInLocksIt() throws Exception {
        Flows.signedIn(driver, browser, "CLINIC-OPEN", "alice", "alice-pass");
        shadowOf(driver.waitFor(BiometricCreateWizardActivity.class)).clickMenuItem(R.id.biometric_skip_menu);
        driver.finishAll();

        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        fromAnotherApp(SharedInactivityReceiver.createInactivityIntent("alice"));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        driver.launch();
        driver.waitFor(SettingsActivity.class);
        driver.settle();
        assertTrue(driver.top() instanceof SettingsActivity);

        driver.finishAll();
        fromAnotherApp(SharedInactivityReceiver.createAuthIntent("bob", "openid-bob", "clinic", true));
        driver.launch();
        driver.waitFor(PinUnlockActivity.class);
    }

    private void fromAnotherApp(Intent intent) {
        Context app = IonApplication.getInstance();
        app.sendBroadcast(intent, TimeoutTracker.INACTIVITY_BROADCAST_PERMISSION);
        driver.settle();
    }
}
