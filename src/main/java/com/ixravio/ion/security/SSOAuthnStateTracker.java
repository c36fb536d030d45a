/*
 * Keeps the process-wide authentication state in static fields and keeps it in step with the
 * application object and with the server. Login and logout set that state directly and broadcast
 * an intent that starts or stops inactivity monitoring, and logout also shuts down the
 * session-check scheduler. track() starts or stops a single-thread scheduler that reloads the
 * stored response every 30 seconds and asks the server for the session status. A successful check
 * maps the server status onto an AuthnState, marks synchronization complete, and has the
 * authentication manager enforce the state on the current authentication activity when it changed.
 */
package com.ixravio.ion.security;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.IonAuthnRemoteErrorLog;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.authentication.SSOAuthzManager;
import com.ixravio.ion.security.authentication.biometrics.BiometricManager;
import com.ixravio.ion.security.authentication.biometrics.BiometricUtils;
import com.ixravio.ion.security.authentication.pin.PinManager;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.IonSessionUtils;
import com.ixravio.ion.session.SessionCheckHandler;
import com.ixravio.ion.session.SharedInactivityReceiver;
import com.ixravio.ion.session.User;

import java.net.CookieHandler;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Tracks the authentication state and periodically checks the session status with the server.
 */
public final class SSOAuthnStateTracker {

    private static final String TAG = SSOAuthnStateTracker.class.getSimpleName();
    /**
     * Both the initial delay and the period, in seconds, of the scheduled session check, so the
     * first check runs 30 seconds after track(true).
     */
    private static final int STALE_SESSION_PERIOD = 30;

    /**
     * The state last set through this class, starting as AUTH_PENDING; after a session check it is
     * compared with the application's earlier state to decide whether to enforce.
     */
    private static AuthnState currentAuthnState = AuthnState.AUTH_PENDING;
    /**
     * Null means no session checks are scheduled; every read and write in this class happens under
     * the class lock.
     */
    public static ScheduledExecutorService scheduler;
    /**
     * Set to true by a session check that succeeds outside re-authentication, or by
     * synchCompleted(); nothing in this class sets it back to false.
     */
    private static boolean synchCompleted = false;


    private SSOAuthnStateTracker() {
        // disallow instances
    }


    public static AuthnState getCurrentAuthnState() {
        return currentAuthnState;
    }


    /**
     * @return true once the session state has been synchronized, either by a successful session check or by
     * {@link #synchCompleted()}.
     */
    public static boolean hasSynchCompleted() {
        return synchCompleted;
    }


    /**
     * Only the application's state changes here, not currentAuthnState, so the two can differ
     * until the next login, logout, session check or setCurrentAuthnState() call.
     */
    public static void onStateChangeReceived(boolean loggedIn) {
        IonAuthnApplication app = IonAuthnApplication.getInstance();
        if (loggedIn) {
            app.setAuthnState(AuthnState.LOGGED_IN);
        } else {
            app.setAuthnState(AuthnState.LOGIN_REQUIRED);
        }
        // Enforcement only happens when the foreground activity is an IonAuthnActivity; otherwise
        // the new state waits for whatever reads it later.
        if (app.getCurrentActivity() instanceof IonAuthnActivity) {
            app.getAuthenticationManager().enforceAuthnState((IonAuthnActivity) app.getCurrentActivity());
        }
    }


    /**
     * Called when a user has logged in.
     *
     * @return true if a PIN or Biometric wizard was launched
     */
    public synchronized static boolean onUserLogin(boolean promptToSetupDeviceSecurity) {
        Logger.d(TAG, "onUserLogin");

        User user = IonAuthnSessionUtils.getUser();
        ProvisionedTenant tenant = IonAuthnSessionUtils.getTenantInfo();
        String tenantId = tenant != null ? tenant.tenantId : null;

        // Without both a user and a tenant id, the login leaves every state untouched and reports
        // that no wizard was launched.
        if (user == null || tenantId == null) {
            Logger.d(TAG, String.format("onUserLogin: user (%s) or tenant (%s) not set, ignoring login", user, tenantId));
            return false;
        }

        // User login is ongoing. Set Authn state here to override login response.
        IonAuthnApplication app = IonAuthnApplication.getInstance();
        currentAuthnState = AuthnState.LOGGED_IN;
        app.setAuthnState(currentAuthnState);

        // start monitoring for user activity
        sendLoginStateBroadcast(app, SharedInactivityReceiver.createAuthIntent(user.getUsername(), user.getOpenId(), tenantId, true));

        // Reports user activity at the moment of login.
        SSOActivityTransmitter.onUserActivity();

        new IonAuthnRemoteErrorLog().flush(app);

        boolean pinOrBiometricWizardLaunched = false;
        if (promptToSetupDeviceSecurity) {
            // This cast requires the current activity to be an IonActivity; with no current
            // activity both wizards are skipped and false is returned.
            IonActivity ionActivity = (IonActivity) app.getCurrentActivity();
            if (ionActivity != null) {
                // Show PIN wizard first
                pinOrBiometricWizardLaunched = PinManager.Factory.get().startPinWizard(ionActivity);
                // The biometric wizard is only considered from API 28 on. The returned value is true
                // when either wizard was launched.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // The biometric wizard also needs biometric hardware, a pending reminder and a
                    // tenant that is not shared, and it is started on
                    // IonActivity.getCurrentIONBaseActivity(). Example: the PIN wizard launches
                    // and the biometric one does not, so true |= false stays true.
                    if (BiometricUtils.deviceHasBiometricAbility(IonApplication.getInstance().getApplicationContext())
                            && BiometricUtils.remindForBiometric() && !(IonAuthnSessionUtils.getTenant().isSharedTenant())) {
                        pinOrBiometricWizardLaunched |= BiometricManager.Factory.get().startBiometricWizard(IonActivity.getCurrentIONBaseActivity());
                    }
                }
            }
        }

        return pinOrBiometricWizardLaunched;
    }


    /**
     * Reads the tenant and user from the session and delegates; the nested synchronized call
     * re-enters the same class lock.
     */
    public synchronized static void onUserLogout() {
        ProvisionedTenant tenant = IonAuthnSessionUtils.getTenant();
        User user = IonAuthnSessionUtils.getUser();

        onUserLogout(tenant, user);
    }


    /**
     * The request queue is invalidated and logout finished in every case. With no tenant or user,
     * only the session data is cleared and the state and schedulers are left as they were.
     */
    public synchronized static void onUserLogout(ProvisionedTenant tenant, User user) {
        Logger.d(TAG, "onUserLogout");
        IonAuthnApplication app = IonAuthnApplication.getInstance();
        app.invalidateRequestQueue();
        SSOAuthzManager.finishLoggingOut();

        if (tenant == null || user == null) {
            Logger.d(TAG, "onUserLogout: no user logged in!");
            IonSessionUtils.clear(app);
        } else {
            // User logout is ongoing. Set Authn state here to override logout response.
            currentAuthnState = AuthnState.LOGIN_REQUIRED;
            app.setAuthnState(currentAuthnState);

            // stop monitoring for user activity
            sendLoginStateBroadcast(app, SharedInactivityReceiver.createAuthIntent(user.getUsername(), user.getOpenId(), tenant.tenantId, false));
            // This re-enters the class lock that the synchronized static method already holds, the
            // same lock track() uses.
            synchronized (SSOAuthnStateTracker.class) {
                if (scheduler != null) {
                    // shutdown() stops future runs without interrupting a check in progress;
                    // clearing the field lets a later track(true) create a fresh scheduler.
                    scheduler.shutdown();
                    scheduler = null;
                }
            }
            SSOActivityTransmitter.stopActivityScheduler();
        }
    }


    /**
     * Starts or stops the scheduler that initiates session checks.
     */
    public static void track(final boolean shouldTrack) {
        if (shouldTrack) {
            synchronized (SSOAuthnStateTracker.class) {
                // The null check makes repeated track(true) calls keep the one existing scheduler
                // instead of stacking new ones.
                if (scheduler == null) {
                    scheduler = Executors.newSingleThreadScheduledExecutor();
                    scheduler.scheduleAtFixedRate(SSOAuthnStateTracker::retrieveSessionStatus, STALE_SESSION_PERIOD, STALE_SESSION_PERIOD, TimeUnit.SECONDS);
                }
            }
        } else {
            synchronized (SSOAuthnStateTracker.class) {
                if (scheduler != null) {
                    scheduler.shutdown();
                    scheduler = null;
                }
            }
        }
    }


    /**
     * Scheduled handler for retrieving session status.
     */
    private static void retrieveSessionStatus() {
        // Skips this tick while a logging-out token exists or SSOAuthzManager reports a logout in
        // progress.
        if (IonSessionUtils.getLoggingOutToken() != null || SSOAuthzManager.isLoggingOut()) {
            // Not safe to perform session checking while logging out
            return;
        }

        final IonAuthnApplication application = IonAuthnApplication.getInstance();

        boolean validResponse = IonAuthnSessionUtils.reloadAuthnResponse(application, true);
        // Installs cookie handling when no default CookieHandler has been set.
        if (CookieHandler.getDefault() == null) {
            CernVolley.initCookies(application);
        }

        // The server is only asked when the reloaded response is valid and a session id exists;
        // otherwise the tick does nothing.
        if (validResponse && IonSecurityRequestHelper.getSessionId() != null) {
            IonSessionHelper.checkSession(null, new SessionCheckHandler() {

                @Override
                public boolean onFailure() {
                    // A failure is only logged, and every state stays as it was until the next
                    // tick.
                    Logger.w(TAG, "onFailure() of periodic session status retrieval.");
                    return false;
                }


                @Override
                public void onSuccess(Status status) {
                    // check to see if it has moved to a re-authn use case
                    AuthnState priorHandlerState = application.getAuthnState();
                    // In REAUTH_REQUIRED the whole result is ignored, including marking
                    // synchronization complete.
                    if (priorHandlerState != AuthnState.REAUTH_REQUIRED) {
                        synchCompleted = true;

                        // Maps locked to PIN_REQUIRED, unlocked to LOGGED_IN and logged_off to
                        // LOGIN_REQUIRED; any other status leaves both states unchanged but still
                        // counts as synchronized.
                        switch (status) {
                            case locked:
                                application.setAuthnState(currentAuthnState = AuthnState.PIN_REQUIRED);
                                break;

                            case unlocked:
                                application.setAuthnState(currentAuthnState = AuthnState.LOGGED_IN);
                                break;

                            case logged_off:
                                application.setAuthnState(currentAuthnState = AuthnState.LOGIN_REQUIRED);
                                break;

                            default:
                                break;
                        }

                        final Activity currentActivity = application.getCurrentActivity();
                        // Example: the application was LOGGED_IN and the server reports locked, so
                        // the mirror becomes PIN_REQUIRED, the states differ and enforcement runs;
                        // an unlocked result while LOGGED_IN enforces nothing.
                        if (currentActivity instanceof IonAuthnActivity && priorHandlerState != currentAuthnState) {
                            IonAuthnActivity authnActivity = (IonAuthnActivity) currentActivity;
                            application.getAuthenticationManager().enforceAuthnState(authnActivity);
                        }
                    }
                }
            });
        }
    }


    private static void sendLoginStateBroadcast(Context context, Intent broadcastIntent) {
        // Only receivers holding this permission get the broadcast.
        context.sendBroadcast(broadcastIntent, "com.ixravio.ion.INACTIVITY");
    }


    /**
     * Updates both the mirror and the application state without enforcing it on any activity.
     */
    public static void setCurrentAuthnState(AuthnState state) {
        IonAuthnApplication app = IonAuthnApplication.getInstance();
        currentAuthnState = state;
        app.setAuthnState(state);
    }


    /**
     * Marks synchronization done without a session check.
     */
    public static void synchCompleted() {
        synchCompleted = true;
    }
}
