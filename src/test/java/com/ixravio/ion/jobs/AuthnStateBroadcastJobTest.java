/*
 * Registers a receiver for the AuthnState broadcast on the application, then drives a full cycle:
 * sign-in, skipping biometric setup, fifteen minutes of simulated idle time, a relaunch that asks
 * for the PIN, and a logout from Settings. The collected intents are reduced by changes to
 * previous>current strings and compared in arrival order.
 */
package com.ixravio.ion.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ixravio.android.orion.SettingsActivity;
import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.LoginActivity;
import com.ixravio.ion.security.R;
import com.ixravio.ion.security.authentication.biometrics.BiometricCreateWizardActivity;
import com.ixravio.ion.security.authentication.pin.PinUnlockActivity;
import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.Flows;
import com.ixravio.ion.testing.Steps;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The sign-in state broadcast other apps follow (com.ixravio.ion.security.AuthnState, for holders of the permission
 * com.ixravio.ion.INACTIVITY): each change of a web-login session is told with the state before and after; the
 * sign-out counts as a logout.
 */
public class AuthnStateBroadcastJobTest extends AppTest {

    @Test
    public void otherAppsHearEachStateChange() throws Exception {
        // A copy-on-write list lets the receiver append while the test reads it without a
        // ConcurrentModificationException.
        List<Intent> heard = new CopyOnWriteArrayList<>();
        IonApplication.getInstance().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter("com.ixravio.ion.security.AuthnState"));

        Flows.signedIn(driver, browser, "CLINIC-OPEN", "alice", "alice-pass");
        // The wizard is skipped through its menu so the flow goes on without biometric setup.
        shadowOf(driver.waitFor(BiometricCreateWizardActivity.class)).clickMenuItem(R.id.biometric_skip_menu);
        // Moving the simulated clock 15 minutes ahead before the relaunch is what yields
        // LOGGED_IN>PIN_REQUIRED, so the launch lands on PinUnlockActivity.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(15));
        driver.finishAll();
        driver.launch();
        driver.waitFor(PinUnlockActivity.class);
        Steps.typePin(driver, "2580");
        driver.waitFor(SettingsActivity.class);
        Steps.tapRow(driver, "Log out");
        driver.waitFor(LoginActivity.class);

        // One entry per step: sign-in, the idle timeout, the PIN entry, then Log out.
        assertEquals(List.of("NO_CERTIFICATE>LOGGED_IN", "LOGGED_IN>PIN_REQUIRED", "PIN_REQUIRED>LOGGED_IN", "LOGGED_IN>LOGIN_REQUIRED"), changes(heard));
        // The last broadcast, sent by Log out, must be the one isLogout recognizes.
        assertTrue(AuthnState.isLogout(heard.get(heard.size() - 1)));
    }

    /**
     * Joins each intent's previous and current state extras with ">"; a missing extra shows up as
     * the text "null".
     */
    private static List<String> changes(List<Intent> heard) {
        List<String> changes = new ArrayList<>();
        for (Intent intent : heard) {
            changes.add(intent.getStringExtra(AuthnState.PREVIOUS_AUTHN_STATE_EXTRA) + ">" + intent.getStringExtra(AuthnState.CURRENT_AUTHN_STATE_EXTRA));
        }
        return changes;
    }
}
