/*
 * Builds the lock screen twice, before and after a receiver for the bypass action is made known to
 * the package manager shadow, and checks the emergency button's visibility each time. The button
 * from the second build is clicked, and the broadcast must reach the registered receiver exactly
 * once, addressed to the app's package.
 */
package com.ixravio.ion.security;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import com.ixravio.ion.testing.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The emergency button of the lock screen shows only when an app component in the package takes the unlock bypass
 * (com.ixravio.ion.security.UNLOCK_BYPASS_ACTION); tapping it sends that broadcast to the package.
 */
public class SSOLockInterstitialActivityTest extends AppTest {
    /**
     * The one action used both for the package manager lookup and for the broadcast the click
     * sends.
     */
    private static final String BYPASS = "com.ixravio.ion.security.UNLOCK_BYPASS_ACTION";

    /** The host app's bypass receiver (declared in its manifest). */
    public static class Bypass extends BroadcastReceiver {
        /**
         * Static, so every Bypass instance records into the same list.
         */
        static final List<Intent> HEARD = new CopyOnWriteArrayList<>();

        @Override
        public void onReceive(Context context, Intent intent) {
            HEARD.add(intent);
        }
    }

    @Test
    public void emergencyButtonShowsWithABypassReceiverAndBroadcastsToThePackage() {
        Context app = IonApplication.getInstance();
        assertEquals(View.INVISIBLE, emergencyButton().getVisibility());

        ComponentName component = new ComponentName(app.getPackageName(), Bypass.class.getName());
        // Adding the component and its filter makes the package manager report a receiver for the
        // action, while the runtime registration below is what receives the broadcast in the test.
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(component, new IntentFilter(BYPASS));
        app.registerReceiver(new Bypass(), new IntentFilter(BYPASS));

        View button = emergencyButton();
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        driver.settle();
        assertEquals(1, Bypass.HEARD.size());
        // The package set on the intent shows the broadcast was limited to this app.
        assertEquals(app.getPackageName(), Bypass.HEARD.get(0).getPackage());
    }

    private static View emergencyButton() {
        // Each call builds a fresh activity, so the visibility reflects the package state at that
        // moment; create() alone inflates the view.
        SSOLockInterstitialActivity lock = Robolectric.buildActivity(SSOLockInterstitialActivity.class).create().get();
        return lock.findViewById(R.id.inter_emergency_call_button);
    }
}
