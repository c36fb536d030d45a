package com.ixravio.ion.security;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.IonAuthnRemoteErrorLog;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.security.authentication.biometrics.BiometricManager;
import com.ixravio.ion.security.authentication.biometrics.BiometricUtils;
import com.ixravio.ion.security.authentication.pin.PinManager;
import com.ixravio.ion.security.zenvovo.ZenvovoManager;
import com.ixravio.ion.security.timeout.UserTimeoutRecord;
import com.ixravio.ion.session.Capabilities;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.IonSessionUtils;
import com.ixravio.ion.session.SharedInactivityReceiver;
import com.ixravio.ion.session.User;
import com.ixravio.ion.util.CertUtil;

/**
 * Static class that tracks user inactivity for the current user and schedules timeout alarms.
 */
public final class TimeoutTracker {
    /** Default maximum inactivity of 15 minutes */
    private static final int DEFAULT_LOCK_INACTIVITY_MS = 15 * 60 * 1000;

    /** Permission used to receive broadcasts sent with {@link #sendInactivityBroadcast(Context, Intent)}. */
    public static final String INACTIVITY_BROADCAST_PERMISSION = "com.ixravio.ion.INACTIVITY";

    /** Intent extra set to true when the alarm intent is a login/logout event. */
    public static final String LOGIN_LOGOUT = TimeoutTracker.class.getName() + ".TIMEOUT_OCCURRED_ACTION.LOGIN_LOGOUT";

    /** The last time, in currentTimeMillis(), that a broadcast update was done */
    public static long lastBroadcastUpdate;

    /** The last time that a persist update was done */
    public static long lastPersistUpdate;

    /** The cached timeout record for the current user; may be null. */
    private static UserTimeoutRecord cachedUserTimeoutRecord;

    /** Log tag */
    private static final String TAG = TimeoutTracker.class.getSimpleName();

    /** Intent data scheme. */
    private static final String SCHEME = TimeoutTracker.class.getSimpleName();

    /** Intent action for normally triggering the alarm. */
    private static final String TIMEOUT_OCCURRED_ACTION = TimeoutTracker.class.getName() + ".TIMEOUT_OCCURRED_ACTION";

    /** Maximum inactivity is amount of time that must elapse before a lock occurs */
    public static int pinLockInactivityMs = DEFAULT_LOCK_INACTIVITY_MS;

    static {
        // log to show that our class has been initialized for debugging.
        Logger.d(TAG, "TimeoutTracker initialization occurred.");
    }

    /**
     * TimeoutTracker never needs to be instantiated.
     */
    private TimeoutTracker() {
    }

    /**
     * Cancels an existing alarm so it can be replaced.
     * @param context the context to use
     * @param time the delay of the alarm to cancel, in msec
     * @param userName the user name of the alarm to cancel
     */
    private static void cancelExistingAlarm(Context context, long time, String userName) {
        // The cancel only finds the alarm if time and userName match the ones it was scheduled
        // with, because both are built into the intent data that identifies the PendingIntent.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(getAlarmPendingIntent(context, time, userName));
        }
    }

    /**
     * The filter must declare SCHEME, because every alarm intent carries data with that scheme,
     * and a filter without a data scheme does not match intents that have data.
     */
    public static IntentFilter createTimeoutFilter() {
        IntentFilter intentFilter = new IntentFilter(TIMEOUT_OCCURRED_ACTION);
        intentFilter.addDataScheme(SCHEME);
        return intentFilter;
    }

    /**
     * Get the pending intent used when we need to trigger our inactivity alarm.
     * @return the pending intent used to trigger the alarm.
     */
    private static PendingIntent getAlarmPendingIntent(Context context, long time, String username) {
        Intent alarmIntent = new Intent(TIMEOUT_OCCURRED_ACTION);
        // The data makes each user and delay pair a distinct PendingIntent, since intent matching
        // compares data but ignores extras. For example, user "u1" with time 900000 gives
        // "u1900000"; scheduling the same pair again replaces that alarm.
        alarmIntent.setData(Uri.fromParts(SCHEME, username + time, null));
        // A delay of 0 is used only by the login/logout paths (onUserAuthEvent and onUserLogout),
        // so receivers can tell those apart from inactivity alarms.
        alarmIntent.putExtra(LOGIN_LOGOUT, time == 0);
        // FLAG_IMMUTABLE exists only from API 23. Without FLAG_UPDATE_CURRENT an existing
        // PendingIntent keeps its old extras, which is consistent here because the extra depends
        // only on time, and time is part of the data.
        return PendingIntent.getBroadcast(context, 0, alarmIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
    }

    /**
     * Returns the current authentication state of the Application.
     * @return the current authentication state
     */
    public static synchronized AuthnState getCurrentState() {
        // The checks run from most to least fundamental: certificate, then session, then record,
        // then Zenvovo, then inactivity, then the lock flag. The first failing check decides the
        // state.
        if (!CertUtil.hasAnyClientCerts()) {
            return AuthnState.NO_CERTIFICATE;
        }

        ProvisionedTenant tenant = IonAuthnSessionUtils.getTenant();
        User user = IonAuthnSessionUtils.getUser();

        if (tenant == null || user == null) {
            return AuthnState.LOGIN_REQUIRED;
        }

        // A record built here, with no login in this process, is created with true as its last
        // argument, unlike onUserLogin, which passes false.
        initializeCachedUserRecord();

        if (cachedUserTimeoutRecord == null) {
            return AuthnState.LOGIN_REQUIRED;
        }

        if (ZenvovoManager.isZenvovoSupported()) {
            ZenvovoManager zenvovoManager = ZenvovoManager.getInstance();
            // Zenvovo only forces a login once an IMDA has been connected; after that, a
            // disconnect or a different IMDA user requires a new login.
            if (ZenvovoManager.hasImdaBeenConnected() && (!zenvovoManager.isImdaConnected() || !zenvovoManager.isCorrectIMDAUser(user.getUsername()))) {
                return AuthnState.LOGIN_REQUIRED;
            }
        }

        if (cachedUserTimeoutRecord.getLastActivityTimestamp() != null) {
            // Activity timestamps must be in elapsedRealtime(), which ignores wall-clock changes.
            // Example: last activity 1,000,000 and now 1,900,000 give 900000 ms, which reaches a
            // 900000 ms limit.
            long inactivityMs = SystemClock.elapsedRealtime() - cachedUserTimeoutRecord.getLastActivityTimestamp();
            // A limit of zero or less turns off the inactivity check; the lock flag below is still
            // checked.
            if (pinLockInactivityMs > 0 && inactivityMs >= pinLockInactivityMs) {
                Logger.d(TAG, "getCurrentState: session lock reached, requiring pin");
                return AuthnState.PIN_REQUIRED;
            }
        }

        if (cachedUserTimeoutRecord.isLocked()) {
            Logger.d(TAG, "getCurrentState: found lock flag, requiring pin");
            return AuthnState.PIN_REQUIRED;
        } else {
            Logger.d(TAG, "getCurrentState: no timeouts or flags, returning valid");
            return AuthnState.LOGGED_IN;
        }
    }

    /**
     * Loads the user data if it hasn't already been loaded.
     */
    public static synchronized void initializeCachedUserRecord() {
        if (cachedUserTimeoutRecord == null) {
            User user = IonAuthnSessionUtils.getUser();
            if (user != null) {
                cachedUserTimeoutRecord = new UserTimeoutRecord(user.getUsername(), user.getOpenId(), SystemClock.elapsedRealtime(), true);
            }
        }
    }

    /**
     * Called whenever user activity occurs.  At most once every 10 seconds, and only while the user is logged in,
     * this sends an inactivity intent for the current user with {@link #INACTIVITY_BROADCAST_PERMISSION}.
     *
     * @param context the context to use
     */
    public static void onUserActivity(Context context) {
        synchronized (TimeoutTracker.class) {
            long time = System.currentTimeMillis();

            // Access the static field from within a synchronized block in order to guarantee visibility of changes
            if (time < lastBroadcastUpdate + 10 * 1000) {
                return;
            }
            lastBroadcastUpdate = time;
        }

        // The broadcast and the state lookup run outside the class lock, so only the throttle
        // check is serialized.
        Logger.d(TAG, "onUserActivity");

        User user = IonAuthnSessionUtils.getUser();

        if (user != null && AuthenticationManager.Factory.get().getAuthnState().equals(AuthnState.LOGGED_IN)) {
            sendInactivityBroadcast(context, SharedInactivityReceiver.createInactivityIntent(user.getUsername()));
        } else {
            Logger.d(TAG, "onUserActivity: already locked or not logged in, ignoring activity");
        }
    }

    /**
     * Handles an authentication event for a tenant and user.  If the record is already locked, nothing is done.
     * Otherwise the record is locked when the event's match with the current session differs from
     * {@code lockOnMismatchEvent}, and a lock alarm is scheduled.
     * @param context the context to use for scheduling
     * @param broadcastTenantId the tenant ID of the event
     * @param broadcastedOpenId the user name of the event
     * @param broadcastedPrincipal the principal of the event, may be null
     * @param lockOnMismatchEvent whether a mismatching event should lock the record
     */
    public static void onUserAuthEvent(Context context, String broadcastTenantId, String broadcastedOpenId, String broadcastedPrincipal, boolean lockOnMismatchEvent) {
        String currentActiveTenantId = IonAuthnSessionUtils.getTenantId();

        if (currentActiveTenantId == null) {
            Logger.d(TAG, "No current tenant, ignoring login alert");
            return;
        }

        UserTimeoutRecord currentRecord = cachedUserTimeoutRecord;
        if (currentRecord == null) {
            Logger.d(TAG, "No current cached user timeout record, ignoring login alert");
            return;
        }

        Logger.d(TAG, String.format("userLoggedIn new User:%s, current user:%s, new tenant:%s, current tenant:%s",
                broadcastedOpenId, currentRecord.getUserName(), broadcastTenantId, currentActiveTenantId));

        if (currentRecord.isLocked()) {
            Logger.d(TAG, "Record already locked, not checking if this login was for a different user");
            return;
        }

        // An event matches the session when the tenant is the same and either the open ID equals
        // the record's user name or the principal equals the record's principal.
        boolean activeSessionLikeEvent = currentActiveTenantId.equals(broadcastTenantId)
                && (currentRecord.getUserName().equals(broadcastedOpenId) || broadcastedPrincipal != null && broadcastedPrincipal.equals(currentRecord.getPrincipal()));
        // This locks when the match result differs from lockOnMismatchEvent. With true, a
        // non-matching event locks; with false, a matching event locks.
        boolean lockOnEvent = lockOnMismatchEvent != activeSessionLikeEvent;
        // The record is known to be unlocked here, so this either locks it or leaves it unlocked.
        currentRecord.setLocked(lockOnEvent);

        if (currentRecord.isLocked()) {
            // A delay of 0 fires at once with LOGIN_LOGOUT set to true, keyed by the event's open
            // ID rather than the current user's.
            scheduleTimeoutEvent(context, 0, broadcastedOpenId);
        }
    }

    /**
     * Handles a login of the current user: updates the timeouts, resets the cached record, schedules the
     * inactivity alarm and broadcasts the login.
     * @return the result of starting the wizards, false if none were started
     * @param startWizards Whether to start the pin and biometric wizards
     */
    public static synchronized boolean onUserLogin(boolean startWizards) {
        boolean wizardsStarted = false;

        User user = IonAuthnSessionUtils.getUser();
        if (user == null) {
            Logger.d(TAG, "onUserLogin: user not set, ignoring login");
            return false;
        }

        IonAuthnApplication application = IonAuthnApplication.getInstance();

        // The state is set before anything is broadcast, so receivers that query it see LOGGED_IN.
        application.setAuthnState(AuthnState.LOGGED_IN);

        lastBroadcastUpdate = 0L;

        Logger.d(TAG, "onUserLogin");

        Capabilities capabilities = IonAuthnSessionUtils.getAuthnResponse().getCapabilities();
        if (capabilities != null) {
            // Timeouts must be updated before the alarm below is scheduled, because the alarm uses
            // pinLockInactivityMs.
            setTimeouts(capabilities.getSessionLockTimeout(), capabilities.getPersonalSessionLockTimeout(), capabilities.getSharedSessionLockTimeout(), capabilities.getKioskSessionLockTimeout());
        }

        String username = user.getUsername();
        String tenantId = null;

        ProvisionedTenant prov = IonAuthnSessionUtils.getTenantInfo();
        if (prov != null) {
            tenantId = prov.tenantId;
        }

        // The fresh record discards any earlier lock flag and activity time.
        cachedUserTimeoutRecord = new UserTimeoutRecord(username, user.getOpenId(), SystemClock.elapsedRealtime(), false);

        scheduleTimeoutEvent(application, pinLockInactivityMs, username);

        sendInactivityBroadcast(application, SharedInactivityReceiver.createAuthIntent(username, user.getOpenId(), tenantId, true));

        new IonAuthnRemoteErrorLog().flush(application);

        if (startWizards) {
            IonActivity currentActivity = (IonActivity) application.getCurrentActivity();
            if (currentActivity != null) {
                wizardsStarted = PinManager.Factory.get().startPinWizard(currentActivity);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && BiometricUtils.deviceHasBiometricAbility(IonApplication.getInstance().getApplicationContext())
                    && BiometricUtils.remindForBiometric() && !IonAuthnSessionUtils.getTenant().isSharedTenant()) {
                    // When the biometric wizard runs, its result replaces the PIN wizard's result
                    // as the return value.
                    wizardsStarted = BiometricManager.Factory.get().startBiometricWizard(IonActivity.getCurrentIONBaseActivity());
                }
            }
        }
        return wizardsStarted;
    }

    /**
     * Handles a logout of the current user.
     * <p>
     * If a user is logged in, the inactivity alarm is cancelled, the logout is broadcast,
     * {@link #cachedUserTimeoutRecord} is cleared and a logout alarm is scheduled.  The session data is cleared in any case.
     */
    public static synchronized void onUserLogout() {
        Logger.d(TAG, "onUserLogout");

        IonAuthnApplication application = IonAuthnApplication.getInstance();
        // This runs even when no user is logged in.
        application.invalidateRequestQueue();

        ProvisionedTenant tenant = IonAuthnSessionUtils.getTenant();
        User user = IonAuthnSessionUtils.getUser();

        if (tenant == null || user == null) {
            Logger.d(TAG, "onUserLogout: no user logged in!");
            // Still, clear all possible remaining user and tenant data for good measure
            IonSessionUtils.clear(application);
            return;
        }

        // This matches only if pinLockInactivityMs is unchanged since the alarm was scheduled,
        // since the delay is part of the alarm's identity.
        cancelExistingAlarm(application, pinLockInactivityMs, user.getUsername());

        sendInactivityBroadcast(application, SharedInactivityReceiver.createAuthIntent(user.getUsername(), user.getOpenId(), tenant.tenantId, false));

        // Cleared after the logout broadcast and before the session is cleared;
        // IonSessionUtils.clear runs last because the steps above still read the user and tenant.
        cachedUserTimeoutRecord = null;

        scheduleTimeoutEvent(application, 0, user.getUsername());

        // clear session data
        IonSessionUtils.clear(application);
    }

    /**
     * Schedules a timeout alarm for the given user.
     * @param context the context to use.
     * @param time the time for which to schedule the inactivity event, which will be after this much time has elapsed from the current time.
     * @param username the user name of the alarm
     */
    public static void scheduleTimeoutEvent(Context context, long time, String username) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = getAlarmPendingIntent(context, time, username);
        // ELAPSED_REALTIME shares its time base with the activity timestamps. Example: a delay of
        // 900000 at elapsed 5,000,000 fires at 5,900,000 or later, since set() may be deferred.
        // Rescheduling with the same user and delay replaces the pending alarm, which pushes the
        // deadline forward.
        long logoutTime = SystemClock.elapsedRealtime() + time;
        if (alarmManager != null) {
            // ELAPSED_REALTIME does not wake the device
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, logoutTime, alarmIntent);
        }
    }

    /**
     * Sends the intent to receivers holding {@link #INACTIVITY_BROADCAST_PERMISSION}.
     */
    private static void sendInactivityBroadcast(Context context, Intent intent) {
        context.sendBroadcast(intent, INACTIVITY_BROADCAST_PERMISSION);
    }

    /**
     * Sets the last activity timestamp.
     * @param activityTimestamp the value to set the last activity timestamp to.
     */
    private static void setLastActivityForRecord(long activityTimestamp) {
        // The record must be non-null; the only caller checks this first.
        cachedUserTimeoutRecord.setLastActivityTimestamp(activityTimestamp);
    }

    /**
     * Updates {@link #pinLockInactivityMs}: the kiosk timeout in kiosk apps, otherwise the shared or personal timeout
     * depending on the tenant, falling back to the session lock timeout or the default.
     * @param authInactivityTimeoutMs the session lock timeout, in ms
     * @param personalPinTimeoutMs the timeout for personal tenants, in ms
     * @param sharedPinTimeoutMs the timeout for shared tenants, in ms
     * @param kioskSessionLockTimeout the timeout for kiosk apps, in ms
     */
    public static synchronized void setTimeouts(Integer authInactivityTimeoutMs, Integer personalPinTimeoutMs, Integer sharedPinTimeoutMs, Integer kioskSessionLockTimeout) {
        // This is the fallback value, and it stays in place when no tenant is found.
        pinLockInactivityMs = authInactivityTimeoutMs != null ? authInactivityTimeoutMs : DEFAULT_LOCK_INACTIVITY_MS;

        if (Boolean.parseBoolean(IonApplication.getInstance().getBuildSettings().getValue("isKioskApp"))) {
            pinLockInactivityMs = kioskSessionLockTimeout != null ? kioskSessionLockTimeout : pinLockInactivityMs;
        } else {
            ProvisionedTenant tenant = IonAuthnSessionUtils.getTenant();
            if (tenant != null) {
                // A shared tenant with no shared timeout falls through to the personal timeout, if
                // one is set. Example: personal 300000, shared null, any tenant gives 300000.
                if (tenant.isSharedTenant() && sharedPinTimeoutMs != null) {
                    pinLockInactivityMs = sharedPinTimeoutMs;
                } else if (personalPinTimeoutMs != null) {
                    pinLockInactivityMs = personalPinTimeoutMs;
                }
            } else {
                Logger.w(TAG, "Unable to obtain tenant while updating timeouts, ignoring timeout update");
            }
        }
    }

    /**
     * Records user activity for the current user and reschedules the inactivity alarm.
     * @param context the context to use for scheduling timeouts
     * @param activityTenantId the tenant ID of the activity
     * @param activityOpenId the user name for which activity occurred
     * @param activityTimestamp the time, in elapsedRealtime(), at which the activity occurred.
     */
    public static void updateActivity(Context context, String activityTenantId, String activityOpenId, long activityTimestamp) {
        // After a process restart, the first activity rebuilds the record from the session user.
        initializeCachedUserRecord();

        if (cachedUserTimeoutRecord == null) {
            Logger.d(TAG, "Had no active user, ignoring activity for user:" + activityOpenId);
        } else if (cachedUserTimeoutRecord.isLocked()) {
            Logger.d(TAG, "Not updating activity because the record is locked");
        } else {
            ProvisionedTenant tenant = IonAuthnSessionUtils.getTenant();

            if (tenant != null && tenant.tenantId.equals(activityTenantId)) {
                // The open ID is compared against the record's user name, which onUserLogin fills
                // from getUsername().
                if (!activityOpenId.equals(cachedUserTimeoutRecord.getUserName())) {
                    Logger.d(TAG, "Alerted of activity for a different user");
                    return;
                }
                setLastActivityForRecord(activityTimestamp);
                // The deadline is counted from the time of scheduling, not from activityTimestamp.
                scheduleTimeoutEvent(context, pinLockInactivityMs, activityOpenId);
            } else {
                Logger.d(TAG, "Received activity for different tenant");
            }
        }
    }

    /**
     * Handles an authentication event using the current user's open ID as principal.
     * @param context the context to use for scheduling
     * @param broadcastTenantId the tenant ID of the event
     * @param broadcastUserName the user name of the event
     * @param lockOnDiffTenantUser whether a mismatching event should lock the record
     */
    public static void onUserAuthEvent(Context context, String broadcastTenantId, String broadcastUserName, boolean lockOnDiffTenantUser) {
        User user = IonAuthnSessionUtils.getUser();
        // The current user's open ID is passed as the principal, or null when there is no user, so
        // the principal comparison cannot match.
        TimeoutTracker.onUserAuthEvent(context, broadcastTenantId, broadcastUserName, user != null ? user.getOpenId() : null, lockOnDiffTenantUser);
    }

}
