package com.ixravio.ion.session;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.security.TimeoutTracker;

/**
 * Shares user activity and login/logout events between the apps on the device. TimeoutTracker
 * sends the intents built here (with the permission com.ixravio.ion.INACTIVITY); the application
 * registers this receiver for {@link #USER_ACTIVITY_ACTION} and hands each one back to
 * TimeoutTracker: an activity intent to updateActivity, an auth intent to onUserAuthEvent.
 */
public class SharedInactivityReceiver extends BroadcastReceiver {
    private static final String TAG = SharedInactivityReceiver.class.getSimpleName();

    public static final String USER_ACTIVITY_ACTION = "com.ixravio.ion.session.USER_ACTIVITY";

    public static final String USER_NAME_EXTRA = "com.ixravio.ion.session.USER_NAME";
    public static final String OPEN_ID_EXTRA = "com.ixravio.ion.session.OPEN_ID";
    public static final String TENANT_ID_EXTRA = "com.ixravio.ion.session.TENANT_ID";
    /** elapsedRealtime() of the activity. */
    public static final String ACTIVITY_TIMESTAMP_EXTRA = "com.ixravio.ion.session.ACTIVITY_TIMESTAMP";
    /** Present only on auth intents: true for a login, false for a logout. */
    public static final String LOGIN_EXTRA = "com.ixravio.ion.session.LOGIN";

    /**
     * Builds the intent that reports activity of the given user in the current tenant, now.
     */
    public static Intent createInactivityIntent(String username) {
        ProvisionedTenant tenant = IonAuthnSessionUtils.getTenant();
        Intent intent = new Intent(USER_ACTIVITY_ACTION);
        intent.putExtra(USER_NAME_EXTRA, username);
        intent.putExtra(TENANT_ID_EXTRA, tenant != null ? tenant.tenantId : null);
        intent.putExtra(ACTIVITY_TIMESTAMP_EXTRA, SystemClock.elapsedRealtime());
        return intent;
    }

    /**
     * Builds the intent that reports a login (login true) or logout (login false) of a user.
     */
    public static Intent createAuthIntent(String username, String openId, String tenantId, boolean login) {
        Intent intent = new Intent(USER_ACTIVITY_ACTION);
        intent.putExtra(USER_NAME_EXTRA, username);
        intent.putExtra(OPEN_ID_EXTRA, openId);
        intent.putExtra(TENANT_ID_EXTRA, tenantId);
        intent.putExtra(LOGIN_EXTRA, login);
        return intent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String username = intent.getStringExtra(USER_NAME_EXTRA);
        String tenantId = intent.getStringExtra(TENANT_ID_EXTRA);

        if (intent.hasExtra(LOGIN_EXTRA)) {
            boolean login = intent.getBooleanExtra(LOGIN_EXTRA, false);
            Logger.d(TAG, "Received " + (login ? "login" : "logout") + " of user " + username);
            // TimeoutTracker keeps the user name as the record's user and the open ID as its
            // principal. A login of another user locks the session, a logout of this user too.
            TimeoutTracker.onUserAuthEvent(context, tenantId, username, intent.getStringExtra(OPEN_ID_EXTRA), login);
        } else {
            Logger.d(TAG, "Received activity of user " + username);
            long timestamp = intent.getLongExtra(ACTIVITY_TIMESTAMP_EXTRA, SystemClock.elapsedRealtime());
            TimeoutTracker.updateActivity(context, tenantId, username, timestamp);
        }
    }
}
