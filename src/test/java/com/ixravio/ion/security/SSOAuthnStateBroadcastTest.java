package com.ixravio.ion.security;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ixravio.ion.security.authentication.pin.PinCreateWizardActivity;
import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.Flows;
import com.ixravio.ion.testing.Screen;
import com.ixravio.ion.testing.Steps;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SSO state broadcast: other apps hear each change of the SSO session (com.ixravio.ion.security.SSOAuthnState)
 * with who, where and which session (the sign-out names the session that ended); each receiver an app declares for
 * com.ixravio.ion.security.SSOAuthnStateX gets the same, sent to it by name. bob locks the session from the menu,
 * then signs out from the lock screen.
 */
public class SSOAuthnStateBroadcastTest extends AppTest {
    private static final List<Intent> HEARD = new CopyOnWriteArrayList<>();

    /** A receiver another app declares in its manifest for the extended action. */
    public static class Declared extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            HEARD.add(intent);
        }
    }

    @Test
    public void lockAndSignOutAreToldWithTheSession() throws Exception {
        Context app = IonApplication.getInstance();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                HEARD.add(intent);
            }
        }, new IntentFilter("com.ixravio.ion.security.SSOAuthnState"));
        ComponentName declared = new ComponentName(app.getPackageName(), Declared.class.getName());
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(declared);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(declared, new IntentFilter("com.ixravio.ion.security.SSOAuthnStateX"));
        app.registerReceiver(new Declared(), new IntentFilter("com.ixravio.ion.security.SSOAuthnStateX"));

        Flows.signedIn(driver, browser, "LAKE-OPEN", "bob", "bob-pass");
        Screen.withText(driver.waitFor(PinCreateWizardActivity.class), "Not now").performClick();
        driver.finishAll();
        driver.launch();
        Steps.tapRow(driver, "Lock");
        shadowOf(driver.waitFor(SSOLockInterstitialActivity.class)).clickMenuItem(R.id.menu_item_logout);
        Screen.withText(driver.top(), "Log out").performClick();
        driver.waitFor(SSOSessionEndActivity.class);

        String session = server.sessions().get(0).id;
        assertEquals(List.of("SSOAuthnState LOGGED_IN>PIN_REQUIRED bob " + session, "SSOAuthnStateX LOGGED_IN>PIN_REQUIRED bob " + session,
                "SSOAuthnState PIN_REQUIRED>LOGIN_REQUIRED null " + session, "SSOAuthnStateX PIN_REQUIRED>LOGIN_REQUIRED null " + session), told());
        Intent lock = HEARD.get(0);
        assertEquals("user-bob-0002 lakeside 1 lakeside-sso com.ixravio.ion.security", lock.getStringExtra(IonAuthnApplication.PRINCIPAL_KEY_EXTRA)
                + " " + lock.getStringExtra(IonAuthnApplication.TENANT_ID_EXTRA) + " " + lock.getStringExtra(IonAuthnApplication.REGION_ID_EXTRA)
                + " " + lock.getStringExtra(IonAuthnApplication.REALM_KEY_EXTRA) + " " + lock.getStringExtra("com.ixravio.ion.session.APPLICATION_ID"));
    }

    /** Action, change, user name and session id of each broadcast heard. */
    private static List<String> told() {
        List<String> told = new ArrayList<>();
        for (Intent intent : HEARD) {
            String previous = intent.getStringExtra(AuthnState.PREVIOUS_AUTHN_STATE_EXTRA);
            told.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + " "
                    + (previous == null ? "" : previous) + ">" + intent.getStringExtra(AuthnState.CURRENT_AUTHN_STATE_EXTRA)
                    + " " + intent.getStringExtra(IonAuthnApplication.USER_NAME_EXTRA)
                    + " " + intent.getStringExtra(IonAuthnApplication.SESSION_ID_EXTRA));
        }
        return told;
    }
}
