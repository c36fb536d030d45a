/*
 * Drives sign-in and sign-out for the app's activities. Each lifecycle step of an activity calls
 * runAuthnLifeCycle, which marks the activity as authenticated or not and then calls
 * enforceSecurity. enforceSecurity checks permissions and local session data, asks the server for
 * the session status through SessionCheckJsonRequest, and maps the reply to an AuthnState held by
 * the application. enforceAuthnState then sends the user to the login, unlock, reauthentication or
 * getting-started screens. Logout runs on the main thread: it sets a logging-out token, runs the
 * pre-logout hooks, optionally deletes the server session, clears local session data and then
 * calls finishSession. Static flags carry state between these steps, and the nested request
 * classes check, lock and unlock the session and offer retry or logout dialogs when a request
 * fails.
 */
package com.ixravio.ion.security.authentication;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import app.security.listeners.authentication.AutoLoginLogoutClickListener;
import app.security.listeners.authentication.LogoutDialogClickListener;
import app.security.listeners.authentication.SsoLogoutClickListener;
import app.security.listeners.authentication.SsoRetryClickListener;
import app.text.TextHelper;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.IonAuthnCheckpointLogger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.reporting.ProcessUtil;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.request.CookieUtil;
import com.ixravio.ion.request.security.IonJsonRequest;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.AuthnActivity;
import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.security.DeviceStorageUtil;
import com.ixravio.ion.security.DialogController;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonAuthnActivity;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.IonAuthnHelper;
import com.ixravio.ion.security.IonCommonResponseHandler;
import com.ixravio.ion.security.IonPlatformActivity;
import com.ixravio.ion.security.IonResponseHandler;
import com.ixravio.ion.security.IonSessionHelper;
import com.ixravio.ion.security.LoginActivity;
import com.ixravio.ion.security.SSOActivityTransmitter;
import com.ixravio.ion.security.SSOAuthnStateTracker;
import com.ixravio.ion.security.SSOLockInterstitialActivity;
import com.ixravio.ion.security.SSOLoginActivity;
import com.ixravio.ion.security.SSOLoginManager;
import com.ixravio.ion.security.SSOLogoutActionDialog;
import com.ixravio.ion.security.SSOLogoutActivity;
import com.ixravio.ion.security.TenantManagementActivity;
import com.ixravio.ion.security.authentication.biometrics.BiometricManager;
import com.ixravio.ion.security.authentication.biometrics.BiometricUtils;
import com.ixravio.ion.security.authentication.biometrics.IonBiometricManager;
import com.ixravio.ion.security.authentication.pin.IonPinManager;
import com.ixravio.ion.security.authentication.pin.PinManager;
import com.ixravio.ion.session.AuthnResponse;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.IonSessionUtils;
import com.ixravio.ion.session.SessionCheckHandler;
import com.ixravio.ion.session.User;
import com.ixravio.ion.util.CertUtil;
import com.ixravio.ion.util.PermissionUtils;
import com.ixravio.ion.util.PreferenceHelper;
import com.ixravio.ion.util.PreferenceHelperImpl;
import com.ixravio.ion.util.RequestHelper;
import com.ixravio.ion.util.UIExecutor;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

/**
 * Acts as both the authentication manager and its own response handler, so getResponseHandler
 * hands back this same instance.
 */
@Instrumented
public class SSOAuthenticationManager implements AuthenticationManager, IonResponseHandler {

    private static final String TAG = SSOAuthenticationManager.class.getSimpleName();

    /**
     * Paths are set with Uri.Builder.encodedPath, which replaces any path already on the base or
     * region URL. The session path serves the GET session check and also the delete request that
     * deleteSession builds against the tenant's region URL.
     */
    private static final String SESSION_URL = "api/v2/authn/session";
    private static final String SESSION_LOCK_URL = "api/v2/authn/session/lock";
    private static final String SESSION_UNLOCK_URL = "api/v2/authn/session/unlock";

    /**
     * Guard that lets only one security check run at a time. It is static, so every instance
     * shares it. enforceSecurity sets it, and it is cleared by the session-check success callback,
     * by enforceAuthnState while discovery is still running, and by setCurrentlyCheckingSecurity.
     */
    private static boolean checkingSecurity;
    /**
     * Set to true by the three-argument userInitiatedLogout before the logout starts. It is passed
     * to the session-ended screen and reset to false once that screen has been launched, either in
     * finishSession or in enforceAuthnState.
     */
    private static boolean userInitiatedLogout;
    /**
     * Set by finishSession when no activity is current, so the session-ended screen can't be shown
     * yet. The next enforceAuthnState that sees LOGIN_REQUIRED shows that screen and clears this
     * flag.
     */
    private static boolean loggedOutWithoutLaunch;

    /**
     * Cache for doesSSOSessionExist(Context, boolean). Null means the value has not been read yet
     * or was reset by clearAndFinishSession, and the next call then decrypts the stored response
     * again.
     */
    public static Boolean doesSSOSessionExist;

    private final PreferenceHelper preferenceHelper;
    private final IonAuthnApplication application;


    /**
     * Both managers are created lazily by their getters and then reused for the life of this
     * instance.
     */
    private BiometricManager biometricManager;
    private PinManager pinManager;

    /**
     * The cast requires the Application to be an IonAuthnApplication; any other subclass fails
     * here with a ClassCastException.
     */
    public SSOAuthenticationManager(Application application) {
        this.application = (IonAuthnApplication) application;
        this.preferenceHelper = new PreferenceHelperImpl(application);

    }

    @Override
    public void setCurrentlyCheckingSecurity(boolean value) {
        checkingSecurity = value;
    }

    @Override
    public void setAuthnTrackerState(AuthnState newState) {
        SSOAuthnStateTracker.setCurrentAuthnState(newState);
    }

    /**
     * Returns true only when the background-logout flag is set and an authn response is still
     * stored; in that case it starts a full logout that also deletes the server session. When the
     * flag is set but no response is stored, it returns false and the lifecycle continues
     * normally.
     */
    public boolean evaluateBackgroundLogout(IonAuthnActivity authnActivity) {
        if (IonAuthnApplication.backgroundLogoutOccurred) {
            Logger.d(TAG, TextHelper.newBuilder("Due to backgroundLogoutEvent, going straight to enforcing authnstate = ")
                    .append(getAuthnState().name())
                    .toString());
            if (IonAuthnSessionUtils.getAuthnResponse() != null) {
                logoutAndClear(authnActivity, true);
                return true;
            }
        }
        return false;
    }

    @Override
    public void forceLogin(IonActivity activity, String title, boolean unlocking) {
        if (unlocking) {
            IonAuthnCheckpointLogger.logEvent(activity, "UNLOCK_SESSION");
        } else {
            IonAuthnCheckpointLogger.logEvent(activity, "USER_LOGIN");
        }

        startLogin(activity, 201, title, unlocking, true);
    }

    @Override
    public IonResponseHandler getResponseHandler() {
        return this;
    }

    @Override
    public void runAuthnLifeCycle(IonAuthnActivity activity, AuthnActivity.State lifecycleCallingState) {
        /*
         * On the first activity access in the main process, prepare device storage.
         */
        if (IonAuthnActivity.isFirstActivityAccess()
                && !ProcessUtil.isRemote(IonApplication.getInstance())) {
            final DeviceStorageUtil deviceStorage = DeviceStorageUtil.getInstance();
            // The migration from shared files runs only on releases before R, while the storage
            // map is initialized and discovered on every first access in the main process.
            if (DeviceStorageUtil.isBeforeR()) {
                deviceStorage.migrateDeviceStorageFromSharedFiles();
            }
            deviceStorage.initializeDeviceStorageMapFromLocalAndDiscover(activity);
        }

        // A pending background logout skips everything below, including enforceSecurity, because
        // logoutAndClear has taken over.
        if (this.evaluateBackgroundLogout(activity)) {
            return;
        }

        // A finishing activity is marked unauthenticated and gets no security check at all.
        if (activity.isFinishing()) {
            Logger.i(TAG,"runAuthnLifeCycle:isFinishing");
            activity.authenticated = false;
            return;
        } else if (getAuthnState() != AuthnState.LOGGED_IN) {
            // You are not logged in, then you should not be able to view the activity screen.
            if (activity instanceof IonPlatformActivity) {
                // Platform activities drop the splash while every other activity is covered by it,
                // so their content stays hidden until the state becomes LOGGED_IN.
                activity.hideSplash();
            } else {
                activity.showSplash();
            }

            activity.authenticated = false;

        } else {
            activity.authenticated = true;

            // The authnCreate and authnStart flags keep onAuthnCreate and the start-phase work to
            // once per activity, even though this method runs on several lifecycle states.
            if (!activity.authnCreate) {
                activity.authnCreate = true;
                activity.onAuthnCreate();
            }

            // The ordinal comparison depends on the declaration order of AuthnActivity.State. For
            // example, a first call with RESUME runs this start block and then onAuthnResume in
            // the same pass.
            if (lifecycleCallingState.ordinal() >= AuthnActivity.State.START.ordinal() && !activity.authnStart) {
                activity.authnStart = true;
                // The flag is cleared before the wizard starts, so the PIN wizard is offered only
                // once per request.
                if (activity.showPinWizard){
                    activity.showPinWizard = false;
                    this.getPinManager().startPinWizard(activity);
                }

                // The biometric wizard needs API 28 or later, biometric hardware on the device and
                // an active biometric reminder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    && BiometricUtils.deviceHasBiometricAbility(IonApplication.getInstance().getApplicationContext())
                    && BiometricUtils.remindForBiometric()) {
                    this.getBiometricManager().startBiometricWizard(activity);
                }
                activity.onAuthnStart();
            }

            // A state earlier than RESUME resets authenticated to false even when logged in, so
            // authenticated stays true only once the resume stage is reached.
            if (lifecycleCallingState.ordinal() >= AuthnActivity.State.RESUME.ordinal()) {
                activity.onAuthnResume();
            } else {
                activity.authenticated = false;
            }
        }
        // Reached from both the logged-in and the not-logged-in branches. A progress dialog covers
        // non-platform activities while the security check runs.
        if (lifecycleCallingState.ordinal() >= AuthnActivity.State.START.ordinal()) {
            if (!(activity instanceof IonPlatformActivity) && activity.getDialogs() != null) {
                activity.getDialogs().showProgressDialog();
            }
            enforceSecurity(activity);
        }
    }

    /**
     * performs the core security operation...
     *
     * 1. ensure we are logged in
     * 2. ensure the ION certificate is still valid
     * 3. ensure the session is still valid
     */
    @Override
    public void enforceSecurity(final IonActivity activity) {
        // Runs the offline session check and, when needed, the server check. A synchronous
        // enforceAuthnState call at the end acts on the offline result, and the server callbacks
        // call enforceAuthnState again once the reply arrives.
        Logger.d(TAG, "enforceSecurity: Enforcing");
        // While a logout is running, this only covers the screen with the splash and a progress
        // dialog, and leaves routing to finishSession.
        if (IonSessionUtils.isLoggingOut()) {
            Logger.d(TAG, "enforceSecurity: isLoggingOut is true");
            activity.showSplash();
            activity.getDialogs().showProgressDialog();
            return;
        } else if (checkingSecurity) {
            Logger.d(TAG, "enforceSecurity: checkingSecurity returns true to stop multiples");
            // return because we are already checking security.
            return;
        } else {
            // Set before the permission check so that repeated lifecycle calls return early at the
            // guard above.
            checkingSecurity = true;

            // all permissions are needed before anything else
            final List<String> missingPermissions = PermissionUtils.checkForPermissions(activity);
            // With permissions still missing, it returns before enforceAuthnState, so no login or
            // unlock screen is launched.
            if (!missingPermissions.isEmpty()) {
                // we are still waiting for permissions ... just return.
                return;

            } else {

                // okay, now we should check for valid session, by using offline state
                AuthnState authState = validateSession();
                // The offline state is stored before any server call so that the enforceAuthnState
                // call at the end can act on it right away.
                application.setAuthnState(authState);

                // These three states already require a user or certificate action, so the server
                // is not asked; every other state goes on to the session check.
                if (authState == AuthnState.NO_CERTIFICATE || authState == AuthnState.REAUTH_REQUIRED || authState == AuthnState.LOGIN_REQUIRED) {
                    // no server check for these states
                } else {
                    activity.getDialogs().showProgressDialog();
                    // check security with the server
                    IonSessionHelper.checkSession(activity, new SessionCheckHandler() {

                        @Override
                        public void onSuccess(Status status) {
                            // The tracker is marked synced and the guard is released before the
                            // server status is mapped to a state.
                            SSOAuthnStateTracker.synchCompleted();
                            checkingSecurity = false;
                            AuthnState authnState = application.getAuthnState();
                            // If the state became REAUTH_REQUIRED while the request was in flight,
                            // the server status is ignored and enforceAuthnState is not called
                            // from here.
                            if (authnState != AuthnState.REAUTH_REQUIRED) {
                                // For example, locked while the state is LOGGED_IN becomes
                                // PIN_REQUIRED, but locked while the state is LOGIN_REQUIRED stays
                                // LOGIN_REQUIRED. logged_off, invalid_session and
                                // terminated_session all become LOGIN_REQUIRED, and any other
                                // status leaves the state unchanged.
                                switch (status) {
                                    case unlocked:
                                        application.setAuthnState(AuthnState.LOGGED_IN);
                                        break;
                                    case locked:
                                    case unknown_error:
                                        if (authnState != AuthnState.LOGIN_REQUIRED) {
                                            application.setAuthnState(AuthnState.PIN_REQUIRED);
                                        }
                                        break;
                                    case logged_off:
                                    case invalid_session:
                                    case terminated_session:
                                        application.setAuthnState(AuthnState.LOGIN_REQUIRED);
                                        break;
                                    default:
                                        break;
                                }
                                if (activity.getDialogs() != null) {
                                    activity.getDialogs().hideProgressDialog();
                                }

                                // act on the state just set
                                enforceAuthnState(activity);
                                SSOAuthenticationManager.checkingSecurity = false;
                            }
                        }

                        @Override
                        public boolean onFailure() {
                            // A failed check falls back to PIN_REQUIRED unless login is already
                            // required. Returning false reports the failure as unhandled, so
                            // SessionCheckJsonRequest.deliverError may go on to show its error
                            // dialog.
                            if (application.getAuthnState() != AuthnState.LOGIN_REQUIRED) {
                                application.setAuthnState(AuthnState.PIN_REQUIRED);
                            }

                            if (activity.getDialogs() != null) {
                                activity.getDialogs().hideProgressDialog();
                            }
                            enforceAuthnState(activity);

                            return false;
                        }
                    });

                }
            }
        }
        // Reached by every path except the logging-out, already-checking and missing-permission
        // returns. It acts on the offline state, before any server reply.
        enforceAuthnState(activity);

    }

    /**
     * Acts on the current authentication state, starting login, unlock or reauthentication as needed.
     */
    @Override
    public void enforceAuthnState(final IonActivity activity) {
        // While discovery initialization is still running, nothing is routed, and the guard is
        // released so that a later enforceSecurity call can run the check again.
        if (!DeviceStorageUtil.getInstance().isDiscoveryInitializationInProgress()) {
            if (IonSessionUtils.isLoggingOut()) {
                Logger.d(TAG, "enforceAuthnState: in the process of logging out.");
            } else {
                switch (getAuthnState()) {
                    case LOGGED_IN:
                        // When logged in, a platform activity is finished, splash and progress are
                        // removed, and the tracker is set to LOGGED_IN to match the application
                        // state.
                        if (activity instanceof IonPlatformActivity) {
                            activity.finish();
                        }
                        if (activity.getDialogs() != null) {
                            activity.hideSplash();
                            activity.getDialogs().hideProgressDialog();
                        }
                        SSOAuthnStateTracker.setCurrentAuthnState(AuthnState.LOGGED_IN);
                        activity.hideSplash();
                        break;

                    case LOGIN_REQUIRED:
                        Logger.d(TAG, "enforceSecurity: AuthnState = LOGIN_REQUIRED");
                        // LOGIN_REQUIRED with an authn response still stored means session data is
                        // left over, so a full logout with a server delete runs first. Without
                        // one, a deferred session-ended screen from finishSession takes priority.
                        // Otherwise the user goes to getting-started when no tenant is
                        // provisioned, or to the badge screen with auto-login enabled.
                        if (IonAuthnSessionUtils.getAuthnResponse() != null) {
                            logoutAndClear(activity, true);
                        } else if (loggedOutWithoutLaunch) {
                            loggedOutWithoutLaunch = false;
                            IonAuthnHelper.startSSOSessionEndedActivity(activity, IonAuthnSessionUtils.getTenant(), userInitiatedLogout);
                            userInitiatedLogout = false;
                        } else {
                            if (activity instanceof IonPlatformActivity) {
                                activity.finish();
                            }
                            if (ProvisionedTenantStore.getAll().isEmpty()) {
                                IonAuthnHelper.startGettingStarted(activity);
                            } else {
                                IonAuthnHelper.attemptAutoLogin = true;
                                startBadgeScreen(activity);
                            }
                        }
                        break;

                    case PIN_REQUIRED:
                        Logger.d(TAG, "enforceSecurity: AuthnState = PIN_REQUIRED");
                        // Unlock is not launched from a platform activity; startUnlock itself acts
                        // only for IonAuthnActivity instances.
                        if (!(activity instanceof IonPlatformActivity)) {
                            this.startUnlock(activity);
                        }
                        break;
                    case NO_CERTIFICATE:
                        Logger.i(TAG, "No Client Cert. Starting GettingStartedActivity.");
                        IonAuthnHelper.startGettingStarted(activity);
                        break;

                    case REAUTH_REQUIRED:
                        Logger.d(TAG, "enforceSecurity: AuthnState = REAUTH_REQUIRED");
                        // Reauthentication is started with no title.
                        this.startReauthentication(activity, null);
                        break;

                    case AUTH_PENDING:
                        if (activity.getDialogs() != null) {
                            activity.getDialogs().showProgressDialog();
                        }
                        break;

                    // Any state not listed above shows the session-reset dialog, whose listener
                    // handles the auto-login logout.
                    default:
                        Logger.d(TAG, "enforceSecurity: AuthnState = default");
                        Logger.w(TAG, "No valid session. Logging out...");
                        activity.getDialogs().showSessionReset(AutoLoginLogoutClickListener.INSTANCE);
                        break;
                }
            }
        } else {
            Logger.d(TAG, "enforceSecurity: Discovery not yet completed");
            checkingSecurity = false;
        }
    }

    /**
     * Initializes SSO session discovery.
     *
     * @param activity the activity where the session should be initialized.
     * @return true if a region url was found and joining was started, false otherwise.
     */
    @Override
    public boolean initializeAuthSession(IonActivity activity) {
        // The helper's default region URL is used when it has one. Otherwise the first tenant's
        // region URL becomes the default and is not added to the map, and later tenants are stored
        // under prod plus region so duplicates collapse. For example, with no default and tenants
        // (prod, "1"), (prod, "2") and (prod, "2"), the default comes from region 1 and the map
        // holds one entry.
        String defaultRegionUrl = IonSecurityRequestHelper.getRegionUrl();
        final List<ProvisionedTenant> tenants = ProvisionedTenantStore.getAll();
        final HashMap<ProdRegionKey, String> regionUrls = new HashMap<ProdRegionKey, String>();
        for (ProvisionedTenant tenant : tenants) {
            final boolean prod = tenant.prod;
            final String region = tenant.regionId;
            if (defaultRegionUrl == null) {
                defaultRegionUrl = IonSecurityRequestHelper.getRegionUrl(prod, region);
            } else {
                regionUrls.put(new ProdRegionKey(prod, region), IonSecurityRequestHelper.getRegionUrl(prod, region));
            }
        }
        if (defaultRegionUrl != null) {
            // Joining starts with the default URL plus the other distinct region URLs, and the
            // method returns true only when some region URL was found.
            SSOLoginManager.startJoinAny(activity, defaultRegionUrl, regionUrls.values());
            return true;
        }
        return false;
    }


    /**
     * Starts reauthentication unless it is already required.
     *
     * @param activity activity used to start reauthentication
     */
    @Override
    public void startReauthentication(final IonActivity activity, final String title) {
        /*
         * if the current state is already REAUTH_REQUIRED then we made our call
         * already.  just return here.
         */
        if (SSOAuthnStateTracker.getCurrentAuthnState() != AuthnState.REAUTH_REQUIRED) {
            // The tracker state is set before the launch, so further calls made while
            // reauthentication is pending return at the check above.
            IonAuthnCheckpointLogger.logEvent(activity, "SECURITY_REAUTHENTICATION");

            /*
             * mark that we have reauth'ed ... set the state now so we do not call if many start up.
             */
            SSOAuthnStateTracker.setCurrentAuthnState(AuthnState.REAUTH_REQUIRED);

            /*
             * if activity not instance of the interstitial activity, then
             * start it.
             */

            if (!(activity instanceof SSOLockInterstitialActivity)) {
                // The interstitial is not relaunched from itself. SINGLE_TOP and REORDER_TO_FRONT
                // reuse an existing instance, and request code 203 matches the code that
                // startLogin maps to the reauthentication action.
                Intent reauthIntent = new Intent(activity, SSOLockInterstitialActivity.class);
                reauthIntent.setAction("com.ixravio.ion.security.REAUTHENTICATION_ACTION");
                reauthIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                activity.startActivityForResult(reauthIntent, 203);
            }

        }
    }

    @Override
    public void checkSession(IonActivity activity, SessionCheckHandler handler) {
        // Queues a GET to the session path. The handler is called back from
        // SessionCheckJsonRequest when the result arrives.
        IonApplication.getInstance().getQueue().add(new SessionCheckJsonRequest(activity, handler, SESSION_URL));
    }

    @Override
    public final void unlockSession(IonActivity activity, CernResponseListener<CernResponse<JSONObject>> listener) {
        // A progress dialog is shown only for IonAuthnActivity; the request's deliverError or
        // showError later hides it on failure.
        if (activity instanceof IonAuthnActivity && activity.getDialogs() != null) {
            activity.getDialogs().showProgressDialog();
        }
        IonApplication.getInstance().getQueue().add(new UnlockSessionJsonRequest(activity, listener));
    }

    @Override
    public void lockSession(IonActivity activity) {
        // Shows progress for IonAuthnActivity only. LockSessionJsonRequest hides it on success and
        // moves the app to PIN_REQUIRED.
        if (activity instanceof IonAuthnActivity && activity.getDialogs() != null) {
            activity.getDialogs().showProgressDialog();
        }
        IonApplication.getInstance().getQueue().add(new LockSessionJsonRequest(activity));
    }

    @Override
    public boolean isLoggedInWithInactivityCheck() {
        // LOGIN_REQUIRED wins outright. Otherwise a tracker state that differs from the
        // application state and is not LOGGED_IN is copied into the application. For example,
        // application LOGGED_IN with tracker PIN_REQUIRED becomes PIN_REQUIRED and returns false,
        // while tracker LOGGED_IN does not overwrite an application state of PIN_REQUIRED.
        AuthnState currentLoginState = getAuthnState();
        if (currentLoginState == AuthnState.LOGIN_REQUIRED) {
            return false;
        }
        AuthnState timeoutState = SSOAuthnStateTracker.getCurrentAuthnState();
        if (timeoutState != AuthnState.LOGGED_IN && currentLoginState != timeoutState) {
            Logger.d(TAG, "checkInactivity:" + currentLoginState + " timeoutState:" + timeoutState);
            this.application.setAuthnState(timeoutState);
        }
        return this.isLoggedIn();
    }

    @Override
    public AuthnState restoreAuthentication(boolean forcePinIfValid, boolean forceReload) {
        CernVolley.initCookies(application);

        if (CertUtil.hasAnyClientCerts()) {
            return AuthnState.LOGIN_REQUIRED;
        } else {
            return AuthnState.NO_CERTIFICATE;
        }
    }

    public AuthnState validateSession() {
        // A missing tenant or session ID forces LOGIN_REQUIRED; otherwise the current application
        // state is returned unchanged.
        if (IonAuthnSessionUtils.getTenant() == null || IonSecurityRequestHelper.getSessionId() == null) {
            return AuthnState.LOGIN_REQUIRED;
        }
        return getAuthnState();
    }

    public void startLogin(IonActivity activity, int requestCode, String title, boolean unlocking, boolean useSSO) {
        Logger.d(TAG, "startLogin");

        // Non-positive request codes are logged and rejected, so no login screen is started.
        if (requestCode <= 0) {
            Logger.e(TAG, "requestCode invalid " + requestCode);
            return;
        }


        // With useSSO false, login starts only from IonAuthnActivity or SSOLoginActivity; from any
        // other activity nothing happens.
        if (useSSO || (activity instanceof IonAuthnActivity
                || activity instanceof SSOLoginActivity)) {
            Intent authnIntent = new Intent(activity, SSOLoginActivity.class);
            authnIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
            );
            authnIntent.putExtra(LoginActivity.TITLE_EXTRA, title);
            authnIntent.putExtra(LoginActivity.UNLOCKING_EXTRA, unlocking);
            // Request code 203 selects the reauthentication action, and any other code selects the
            // authentication action.
            authnIntent.setAction(requestCode == 203
                    ? "com.ixravio.ion.security.REAUTHENTICATION_ACTION" : "com.ixravio.ion.security.AUTHENTICATION_ACTION");
            activity.startActivityForResult(authnIntent, requestCode);
        }
    }

    @Override
    public void deprovisioningLogin(IonActivity activity) {
        Logger.d(TAG, "deprovisioningLogin");
        Intent authnDeleteIntent = new Intent(activity, SSOLoginActivity.class);
        authnDeleteIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        authnDeleteIntent.putExtra("COMPLETE_LOGIN", false);
        activity.startActivityForResult(authnDeleteIntent, 202);
    }

    @Override
    public boolean handleStatus(int statusCode, IonActivity activity) {
        return IonCommonResponseHandler.handleStatus(statusCode, activity);
    }

    /**
     * Opens the tenant management screen with a plain startActivity, so no result comes back.
     */
    private static void startBadgeScreen(final Context context) {
        Logger.d(TAG, "startBadgeScreen");
        Intent intent = new Intent(context, TenantManagementActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    @Override
    public void logout(final Context context) {
        Logger.d(TAG, "logout");
        logoutAndClear(context, true);
        IonAuthnHelper.attemptAutoLogin = true;
    }

    @Override
    public void logoutClientOnly(final IonActivity activity) {
        Logger.d(TAG, "logoutClientOnly");
        IonAuthnCheckpointLogger.logEvent(activity, "LOGOUT");
        logoutAndClear(activity, false);
    }

    @Override
    public void userInitiatedLogout(Context context) {
        // Delegates with no listener, which leads to the reminder-enabled overload.
        userInitiatedLogout(context, null);
    }

    public void userInitiatedLogout(Context context, View.OnClickListener listener) {
        Logger.d(TAG, "User has selected to log out");
        userInitiatedLogout(context, listener, true);
    }

    /**
     * The userInitiatedLogout flag is set before either path, so the session-ended screen reports
     * a user logout. The confirmation dialog appears only when the caller allows it and the
     * preference asks for it; otherwise logout starts at once.
     */
    public void userInitiatedLogout(Context context, View.OnClickListener listener, boolean remindForLogout) {
        Logger.d(TAG, "User has selected to log out");
        IonAuthnCheckpointLogger.logEvent(context, "SECURITY_USER_INITIATED_LOGOUT");
        userInitiatedLogout = true;
        if (remindForLogout && preferenceHelper.remindForLogout()) {
            SSOLogoutActionDialog.showLogoutAlertDialog(context, new LogoutDialogClickListener(context), listener);
        } else {
            logout(context);
        }
    }

    /**
     * Clears all data in memory, on disk and attempts to copy it to the WebView
     * <p>
     * Calls {@link #finishSession(Context, String, ProvisionedTenant, User, boolean)}
     */
    private void clearAndFinishSession(final Context context, final String sloJSONResponse) {
        Logger.i(TAG, "clearAndFinishSession()");
        // Tenant and user are read before the clearing steps below, so finishSession receives the
        // values of the session that is ending.
        final ProvisionedTenant tenant = IonAuthnSessionUtils.getTenant();
        final User user = IonAuthnSessionUtils.getUser();

        final AuthnResponse authnResponse = IonAuthnSessionUtils.getAuthnResponse();
        if (authnResponse != null) {
            // The ending session's ID is kept in the logout broadcast slot while finishSession
            // runs and is set back to null afterwards.
            final String sessionID = authnResponse.getSessionId();
            IonAuthnSessionUtils.setLogoutBroadcastSessionID(sessionID);
        }


        // Clears session storage, the SSO-existence cache, SSO state and the session cookie, then
        // copies the remaining cookies into the WebView.
        IonSessionUtils.clear(IonApplication.getInstance());
        doesSSOSessionExist = null;
        IonAuthnApplication.getInstance().resetSSOState();
        CernVolley.clearSessionCookie(IonApplication.getInstance());
        CookieUtil.copyCookiesToWebview(IonApplication.getInstance());

        finishSession(context, sloJSONResponse, tenant, user, userInitiatedLogout);

        // Null the Session ID from LogoutBroadcast.
        IonAuthnSessionUtils.setLogoutBroadcastSessionID(null);
    }

    /**
     * Resets the authentication state after a logout and shows the session ended screen,
     * or the follow-up logout page when the server returned one.
     */
    private void finishSession(final Context context, final String sloJSONResponse, final ProvisionedTenant tenant, final User user, boolean isUserInitiated) {

        Logger.d(TAG, "finishSession");

        // Resets the provisioning workflow and notifies the tracker of the logout before the new
        // state is chosen.
        IonAuthnSessionUtils.setProvisioningWorkflow(null);


        SSOAuthnStateTracker.onUserLogout(tenant, user);
        // With no tenant, the certificate lookup uses the production flag and a null region.
        boolean isProdTenant = true;
        String region = null;
        if (tenant != null) {
            isProdTenant = tenant.prod;
            region = tenant.regionId;
        }
        final boolean certExists = CertUtil.hasClientCert(isProdTenant, region);
        // The post-logout state is LOGIN_REQUIRED when a matching client certificate exists, and
        // NO_CERTIFICATE otherwise.
        application.setAuthnState(certExists ? AuthnState.LOGIN_REQUIRED : AuthnState.NO_CERTIFICATE);

        // With a current activity, the session-ended screen opens now; without one, it is deferred
        // through loggedOutWithoutLaunch and userInitiatedLogout keeps its value until then.
        if (application.getCurrentActivity() != null) {
            IonAuthnHelper.startSSOSessionEndedActivity(context, tenant, isUserInitiated);
            userInitiatedLogout = false;
        } else {
            loggedOutWithoutLaunch = true;
        }


        Logger.d(TAG, "finishSession: resetting logging out token");
        // Clearing the token ends the logout started in logoutAndClear, so a later logout is no
        // longer stopped by its in-progress check.
        IonSessionUtils.setLoggingOutToken(null);
        Activity currentActivity = application.getCurrentActivity();

        // Hide dialogs that may still be showing.
        if (currentActivity instanceof IonActivity) {
            IonActivity ionActivity = (IonActivity) currentActivity;
            ionActivity.hideSplash();
            if (ionActivity.getDialogs() != null) {
                ionActivity.getDialogs().hideProgressDialog();
            }
        }

        // The server's logout reply is parsed as JSON. A follow_up_url opens SSOLogoutActivity
        // with that URL, but only when an activity is current.
        if (sloJSONResponse != null) {
            JsonObject jobj = GsonInstrumentation.fromJson(new Gson(), sloJSONResponse, JsonObject.class);
            if (jobj.has("follow_up_url")) {
                final String followUpUrl = jobj.get("follow_up_url").getAsString();
                if (followUpUrl != null && currentActivity != null) {
                    Intent followUpIntent = new Intent(currentActivity, SSOLogoutActivity.class);
                    followUpIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    followUpIntent.putExtra(SSOLogoutActivity.LOGOUT_EXTRA, followUpUrl);
                    currentActivity.startActivityForResult(followUpIntent, 0);
                }
            }
        }
    }

    /**
     * Finishes the logout, deleting the server session first when requested.
     */
    private void completeLogout(final Context context, boolean deleteServerSession) {
        Logger.d(TAG, "completeLogout");
        if (deleteServerSession) {
            // All three outcomes end in clearAndFinishSession. Errors and no-content pass null,
            // while a response body is passed on so finishSession can find a follow-up URL in it.
            deleteSession(new CernResponseListenerImpl<CernResponse<String>>() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    IonActivity currentActivity = IonActivity.getCurrentIONBaseActivity();
                    if (currentActivity != null) {
                        IonAuthnCheckpointLogger.logEvent(currentActivity, "LOGOUT_REQUEST_FAILED");
                    }
                    CernVolley.logVolleyError("error deleting session", error);
                    clearAndFinishSession(context, null);
                }

                @Override
                public void onNoContent(CernResponse<String> response) {
                    Logger.d(TAG, String.format("deleteSession success: statusCode = %s", response.statusCode));
                    clearAndFinishSession(context, null);
                }

                @Override
                public void onResponse(CernResponse<String> response) {
                    Logger.d(TAG, String.format("deleteSession success: statusCode = %s", response.statusCode));
                    clearAndFinishSession(context, response.data);
                }
            });
        } else {
            // Without a server delete, only finishSession runs, using the current tenant, user and
            // userInitiatedLogout flag.
            finishSession(context, null, IonAuthnSessionUtils.getTenant(), IonAuthnSessionUtils.getUser(), userInitiatedLogout);
        }
    }

    /**
     * Runs the pre-logout hooks on the main thread and completes the logout when they all pass.
     */
    private void logoutAndClear(final Context context, final boolean deleteServerSession) {
        // Calls from other threads are reposted to the main looper, and the method re-enters there
        // with the same arguments.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> logoutAndClear(context, deleteServerSession));
            return;
        }
        IonCommonResponseHandler.clearUnauthorizedState();
        Logger.d(TAG, "logoutAndClear");
        // The current screen is covered before the in-progress check, so a repeated logout request
        // still shows the splash and progress.
        Activity currentActivity = application.getCurrentActivity();
        if (currentActivity instanceof IonActivity) {
            IonActivity ionActivity = (IonActivity) currentActivity;
            ionActivity.showSplash();
            ionActivity.getDialogs().showProgressDialog();
        }
        // a logout is already in progress
        if (IonSessionUtils.getLoggingOutToken() != null) {
            return;
        }
        // The random token marks a logout in progress, so later calls stop at the check above.
        // finishSession resets it to null, and so does a logout the hooks cancel.
        IonSessionUtils.setLoggingOutToken(UUID.randomUUID().toString());
        final ListenableFuture<Boolean> future = IonAuthnHelper.executePreLogoutHooks();
        // The listener runs on UIExecutor once the hooks future finishes, whether it completes,
        // fails or is cancelled.
        future.addListener(() -> {
            Logger.d(TAG, TextHelper.newBuilder("logout#run() cancelled = ")
                    .append(future.isCancelled())
                    .append(" done = ")
                    .append(future.isDone())
                    .append(" future = ")
                    .append(future)
                    .toString());
            try {
                Boolean hooksPassed = future.get();
                Logger.d(TAG, "logout#run() get = " + hooksPassed);
                // The logout completes only when the hooks future is not cancelled and yields
                // true. A false result, an exception or a cancellation leaves the logout
                // unfinished, clears the token and removes the splash and progress dialog.
                if (!future.isCancelled() && hooksPassed) {
                    Logger.d(TAG, "future not canceled and returned normally, completing logout");
                    completeLogout(context, deleteServerSession);
                    return;
                }
            } catch (ExecutionException | InterruptedException | CancellationException e) {
                Logger.e(TAG, "error running logout hooks", e);
            }
            Logger.e(TAG, "canceling logout");
            IonSessionUtils.setLoggingOutToken(null);
            // The current activity is read again because it may have changed while the hooks ran.
            Activity activityAfterHooks = application.getCurrentActivity();
            if (activityAfterHooks instanceof IonActivity) {
                IonActivity ionActivity = (IonActivity) activityAfterHooks;
                ionActivity.hideSplash();
                if (ionActivity.getDialogs() != null) {
                    ionActivity.getDialogs().hideProgressDialog();
                }
            }
        }, new UIExecutor());
    }

    /**
     * @return whether the stored session is an SSO session, or null when no session is stored
     */
    public static Boolean doesSSOSessionExist(Context context, boolean forceRefresh) {
        // Decrypts the stored response only when nothing is cached or forceRefresh is true. With
        // no stored response it returns null without caching, so the next call tries again.
        if (doesSSOSessionExist == null || forceRefresh) {
            AuthnResponse response = IonAuthnSessionUtils.decryptAuthnResponse(context);
            if (response == null) {
                return null;
            }
            doesSSOSessionExist = response.getIsSSOSession();
        }
        return doesSSOSessionExist;
    }

    @Override
    public AuthnState getAuthnState() {
        return application.getAuthnState();
    }

    @Override
    public void deleteSession(CernResponseListener<CernResponse<String>> listener) {
        ProvisionedTenant tenantInfo = IonAuthnSessionUtils.getTenantInfo();
        if (tenantInfo != null) {
            // Tracking is switched off before the request. The URL is the tenant's region URL with
            // the session path, and with no tenant info no request is sent.
            SSOAuthnStateTracker.track(false);
            String baseUrl = Uri.parse(IonSecurityRequestHelper.getRegionUrl(tenantInfo.prod, tenantInfo.regionId))
                    .buildUpon().encodedPath(SESSION_URL).build().toString();
            IonSessionHelper.deleteSession(baseUrl, listener);
        }
    }

    /**
     * @return true if the user has supplied valid credentials, false otherwise
     */
    @Override
    public boolean isLoggedIn() {
        return getAuthnState() == AuthnState.LOGGED_IN;
    }

    @Override
    public void setUserActivity(Context context) {
        SSOActivityTransmitter.onUserActivity();
    }

    @Override
    public void startLogin(IonActivity activity, String title) {
        IonAuthnCheckpointLogger.logEvent(activity, "USER_LOGIN");

        startLogin(activity, 201, title, false, false);
    }

    @Override
    public BiometricManager getBiometricManager() {
        // Built on first use with the application instance and reused afterwards; getPinManager
        // below works the same way.
        if (this.biometricManager == null){
            this.biometricManager = new IonBiometricManager(IonApplication.getInstance());
        }
        return this.biometricManager;
    }

    @Override
    public PinManager getPinManager() {
        if (this.pinManager == null) {
            this.pinManager = new IonPinManager(IonApplication.getInstance());
        }
        return this.pinManager;

    }

    @Override
    public void startUnlock(IonActivity activity) {
        // Only IonAuthnActivity instances are unlocked; other activities are ignored.
        if (activity instanceof IonAuthnActivity){
            if (activity.getDialogs() != null) {
                activity.getDialogs().hideProgressDialog();
            }

            // Both managers here come from their Factory, not from this instance's lazily created
            // fields.
            PinManager pinManager = PinManager.Factory.get();

            if (IonAuthnSessionUtils.shouldShowSSOUnlock()) {
                BiometricManager biometricManager = BiometricManager.Factory.get();

                // Unlock methods are tried in order: biometrics when it can be shown, then the PIN
                // when the user has one and has not exceeded the attempt limit, and otherwise the
                // interstitial in unlocking mode.
                if (BiometricUtils.canShowBiometricUnlock(activity) && biometricManager != null) {
                    IonAuthnCheckpointLogger.logEvent(activity, "UNLOCK_SESSION_WITH_BIOMETRICS");
                    biometricManager.startBiometricUnlock(activity);
                } else if (pinManager != null && pinManager.currentUserHasPin() && !pinManager.currentUserHasExceededMaxAttempts()) {
                    IonAuthnCheckpointLogger.logEvent(activity, "UNLOCK_SESSION_WITH_PIN");
                    pinManager.startPinUnlock(activity);
                } else {
                    IonAuthnCheckpointLogger.logEvent(activity, "UNLOCK_SESSION");
                    Intent unlockIntent = new Intent(activity, SSOLockInterstitialActivity.class);
                    unlockIntent.setAction("com.ixravio.ion.security.AUTHENTICATION_ACTION");
                    unlockIntent.putExtra(LoginActivity.UNLOCKING_EXTRA, true);
                    unlockIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                           | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    );
                    activity.startActivity(unlockIntent);
                }
            } else {
                IonAuthnCheckpointLogger.logEvent(activity, "UNLOCK_SESSION");
                // When SSO unlock is not to be shown, the interstitial is used directly, with the
                // same action, extra and flags.
                Intent unlockIntent = new Intent(activity, SSOLockInterstitialActivity.class);
                unlockIntent.setAction("com.ixravio.ion.security.AUTHENTICATION_ACTION");
                unlockIntent.putExtra(LoginActivity.UNLOCKING_EXTRA, true);
                unlockIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                );
                activity.startActivity(unlockIntent);
            }

        }
    }

    /**
     * Request that locks the current session.
     */
    public static class LockSessionJsonRequest extends SSOIonJsonRequest {

        public LockSessionJsonRequest(IonActivity activity) {
            super(activity, SESSION_LOCK_URL, "Lock Session", Request.Method.POST);
        }

        @Override
        public void retry(IonActivity activity) {
            authenticationManager.lockSession(activity);
        }

        @Override
        public void deliverResponse(CernResponse<JsonObject> response) {
            /**
             * Upon successful lock session, ensure PIN_REQUIRED state.
             */
            IonAuthnApplication.getInstance().setAuthnState(AuthnState.PIN_REQUIRED);
            // The application state is set even without an activity, but the tracker update and
            // the unlock launch happen only when an activity is attached.
            if (ionActivity != null) {
                if (ionActivity.getDialogs() != null) {
                    ionActivity.getDialogs().hideProgressDialog();
                }
                SSOAuthnStateTracker.setCurrentAuthnState(AuthnState.PIN_REQUIRED);

                authenticationManager.startUnlock(ionActivity);
            }
        }
    }

    /**
     * Request that unlocks the current session with the stored unlock secret.
     */
    public static class UnlockSessionJsonRequest extends IonJsonRequest<JSONObject> {
        /**
         * Unlike SSOIonJsonRequest, this passes the caller's listener and activity to the base
         * request, and it keeps its own manager reference for retries.
         */
        private final AuthenticationManager authenticationManager = AuthenticationManager.Factory.get();

        private final CernResponseListener<CernResponse<JSONObject>> listener;

        public UnlockSessionJsonRequest(IonActivity activity, CernResponseListener<CernResponse<JSONObject>> listener) {
            // Built against the application's base URL with caching turned off; the form body
            // comes from requestBody at construction time.
            super("Unlock Session", Request.Method.POST, Uri.parse(IonApplication.getInstance().getBaseUrl())
                    .buildUpon()
                    .encodedPath(SESSION_UNLOCK_URL)
                    .build()
                    .toString(), listener, requestBody(), JSONObject.class, activity);
            setShouldCache(false);
            this.listener = listener;
        }


        /**
         * The body starts as the bare key and gets the stored unlock secret appended when both the
         * response and the secret exist. It is encoded with the platform default charset.
         */
        private static byte[] requestBody() {
            String secretBody = "secret=";
            final AuthnResponse authnResponse = IonAuthnSessionUtils.getAuthnResponse();
            if (authnResponse != null) {
                String secret = authnResponse.getUnlockSecret();
                if (secret != null) {
                    secretBody = TextHelper.concatPair(secretBody, secret);
                }
            }
            return secretBody.getBytes();
        }

        @Override
        public void deliverError(VolleyError error) {
            // The error is shown for communication and server errors, or when the common handler
            // does not handle the status.
            if (RequestHelper.isCommunicationError(error) || RequestHelper.isServerError(error) || !IonCommonResponseHandler.handleStatus(this, error)) {
                showError(error);
            }
        }

        private void showError(VolleyError error) {
            IonActivity ionActivity = IonActivity.getCurrentIONBaseActivity();
            // Works with the current activity rather than the one that sent the request, and shows
            // nothing when none is current.
            if (ionActivity == null) {
                return;
            }

            if (ionActivity.getDialogs() != null) {
                ionActivity.getDialogs().hideProgressDialog();
            }
            // Retry sends a new unlock request with the same listener. Communication errors get a
            // plain retry dialog, and other errors also offer logout.
            DialogInterface.OnClickListener retry = (dialog, which) -> authenticationManager.unlockSession(ionActivity, listener);
            DialogController dialogController = ionActivity.getDialogs();
            if (dialogController != null) {
                if (RequestHelper.isCommunicationError(error)) {
                    dialogController.showCommunicationError(retry);
                } else {
                    dialogController.showVolleyErrorWithLogoutOption(error, logoutListener, retry);
                }
            }
        }

        /**
         * Turns auto-login off before the user-initiated logout, so that no login is attempted
         * automatically afterwards.
         */
        private final DialogInterface.OnClickListener logoutListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Auto-login is turned off before this option logs out from the current activity.
                IonAuthnHelper.attemptAutoLogin = false;
                authenticationManager.userInitiatedLogout(IonActivity.getCurrentIONBaseActivity());
            }
        };
    }

    // Immediate request to see if SSO Server agrees with the Clients State
    public static class SessionCheckJsonRequest extends SSOIonJsonRequest {

        /**
         * A session check that receives this status goes to the common status handler instead of
         * the handler's onFailure.
         */
        private static final int DEAUTHORIZED_STATUS = 419;

        private final SessionCheckHandler handler;

        public SessionCheckJsonRequest(IonActivity activity, SessionCheckHandler handler, String url) {
            super(activity, url, "Session check", Request.Method.GET);
            this.handler = handler;
        }

        @Override
        public void deliverError(VolleyError error) {
            Logger.i(TAG, "Failed to check session ...", error);
            if (error != null
                    && error.networkResponse != null
                    && error.networkResponse.statusCode == DEAUTHORIZED_STATUS) {
                IonCommonResponseHandler.handleStatus(this, error);
            } else {
                // Otherwise the handler's onFailure runs first. The generic error dialog follows
                // only when that failure is unhandled, login or a certificate is not already
                // required, and no logout is running.
                boolean handled = handler.onFailure();
                AuthnState currentLoginState = authenticationManager.getAuthnState();
                if (!handled
                        && currentLoginState != AuthnState.LOGIN_REQUIRED
                        && currentLoginState != AuthnState.NO_CERTIFICATE
                        && !IonSessionUtils.isLoggingOut()
                        && !SSOAuthzManager.isLoggingOut()) {
                    super.deliverError(error);
                }
            }
        }

        @Override
        public void retry(IonActivity activity) {
            // Retry queues a new session check with the same handler.
            authenticationManager.checkSession(activity, handler);
        }

        @Override
        public void deliverResponse(CernResponse<JsonObject> response) {
            // An empty reply shows the session-reset dialog, and the handler is not called.
            if (response == null || response.data == null) {
                Logger.w(TAG, "No valid session. Received check session response with no data.  Logging out...");
                if (ionActivity != null) {
                    ionActivity.getDialogs().showSessionReset(logoutListener);
                }
                return;
            }

            Logger.d(TAG, TextHelper.newBuilder("check session response: ").append(response.data).toString());

            /**
             * here we need to de-serialize the JSON, parse it, and deliver it out.
             */
            if (response.data != null) {
                JsonObject data = response.data;
                if (data.has("userHasPin")) {
                    // The literal "unknown" marks the PIN service as down. Any other value is read
                    // as a JSON boolean and stored as whether the user has a PIN.
                    if (data.get("userHasPin").getAsString().equals("unknown")) {
                        IonAuthnSessionUtils.persistPinServiceDown(IonApplication.getInstance(), true);
                        Logger.d(TAG, "session pinServiceDown true");
                    } else {
                        boolean userHasPin = data.get("userHasPin").getAsBoolean();
                        IonAuthnSessionUtils.persistHasPin(IonApplication.getInstance(), userHasPin);
                        Logger.d(TAG, "session hasPin = " + userHasPin);
                    }
                }

                if (handler != null) {
                    // each value is read only when present; timeRemainingForUnlock defaults to 31
                    IonAuthnSessionUtils.setShouldShowUnlockMode(
                            data.has("unlockRestrictionMode") ? data.get("unlockRestrictionMode").getAsString() : null,
                            data.has("timeRemainingForUnlock") ? data.get("timeRemainingForUnlock").getAsInt() : 31
                    );

                    // The status text must match a SessionCheckHandler.Status constant name
                    // exactly, or valueOf throws IllegalArgumentException. Without a status field,
                    // onSuccess is not called.
                    if (data.has("status")) {
                        handler.onSuccess(SessionCheckHandler.Status.valueOf(data.get("status").getAsString()));
                    }
                }
            } else {
                Logger.w(TAG, "No valid session. Logging out...");
                if (ionActivity != null) {
                    ionActivity.getDialogs().showSessionReset(logoutListener);
                }
            }
        }
    }

    /**
     * Base class version of an IonJsonRequest for all retry / automatic logout / and session error handling for SSO request that need user lifecycle
     * support to a given Activity (like an Error dialog).
     */
    public static class SSOIonJsonRequest extends IonJsonRequest<JsonObject> {

        public final AuthenticationManager authenticationManager;
        public final IonActivity ionActivity;
        public final DialogInterface.OnClickListener logoutListener;


        /**
         * The URL is the application's base URL with the endpoint as its path. No listener or body
         * is passed, the application is used as the context, and caching is turned off. Subclasses
         * handle replies in deliverResponse.
         */
        public SSOIonJsonRequest(final IonActivity ionActivity, final String endpoint, String category, int method) {
            super(category, method, Uri.parse(IonApplication.getInstance().getBaseUrl())
                    .buildUpon()
                    .encodedPath(endpoint)
                    .build()
                    .toString(), null, null, JsonObject.class, IonApplication.getInstance());

            this.setShouldCache(false);
            this.authenticationManager = AuthenticationManager.Factory.get();
            this.logoutListener = new SsoLogoutClickListener(this, ionActivity);
            this.ionActivity = ionActivity;
        }

        @Override
        public void deliverError(VolleyError error) {
            // The error is shown for communication and server errors, or when the common handler
            // does not handle the status.
            if (RequestHelper.isCommunicationError(error) || RequestHelper.isServerError(error) || !IonCommonResponseHandler.handleStatus(this, error)) {
                showError(error);
            }
        }

        /**
         * Does nothing by default; the lock and session-check subclasses resend their own requests
         * here.
         */
        public void retry(IonActivity activity) {
            // subclass should implement
        }

        private void showError(VolleyError error) {
            // No dialog is shown when there is no attached activity or it is finishing.
            if (ionActivity == null || ionActivity.isFinishing()) {
                return;
            }
            DialogController dialogController = ionActivity.getDialogs();
            if (dialogController != null) {
                dialogController.hideProgressDialog();
                // The retry listener wraps this request, and the logout option uses the listener
                // built in the constructor.
                SsoRetryClickListener retry = new SsoRetryClickListener(this);
                if (RequestHelper.isCommunicationError(error)) {
                    dialogController.showCommunicationError(retry);
                } else {
                    dialogController.showVolleyErrorWithLogoutOption(error, logoutListener, retry);
                }
            }
        }
    }

    /**
     * Key for the region map in initializeAuthSession, so tenants with the same production flag
     * and region produce one URL entry.
     */
    public static class ProdRegionKey {
        private final boolean prod;
        private final String region;

        public ProdRegionKey(final boolean prod, final String region) {
            this.prod = prod;
            this.region = region;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof ProdRegionKey)) {
                return false;
            }

            final ProdRegionKey that = (ProdRegionKey) o;

            // The region must be non-null here, because equalsIgnoreCase is called on it.
            return this.prod == that.prod && this.region.equalsIgnoreCase(that.region);
        }

        @Override
        public int hashCode() {
            // The region must parse as a decimal int, or Integer.parseInt throws
            // NumberFormatException. For example, prod true with region "3" gives (10 + 3) * 31 =
            // 403, and prod false with region "3" gives 93.
            int result = this.prod ? 10 : 0;
            result += Integer.parseInt(this.region);
            result *= 31;
            return result;
        }
    }
}
