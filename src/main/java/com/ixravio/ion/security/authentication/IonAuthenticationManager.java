/*
 * Decides, for each authenticating activity, whether the user may proceed or must log in, unlock
 * with biometrics or a PIN, pick a tenant, or start setup. The state it reads and writes lives on
 * the IonAuthnApplication object. runAuthnLifeCycle is the per-transition entry point: when the
 * user is not authenticated it calls enforceSecurity, which blocks re-entry with the static
 * checkingSecurity flag and then lets enforceAuthnState pick a screen by state. Logout runs
 * through logoutAndClear, which moves to the main thread, runs the pre-logout hooks asynchronously
 * and calls completeLogout only when they succeed. Session validity is checked by
 * SessionCheckJsonRequest, whose response either persists the hasPin flag or leads to logout.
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

import app.security.listeners.authentication.LoginRetryClickListener;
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
import com.ixravio.ion.security.R;
import com.ixravio.ion.security.TenantManagementActivity;
import com.ixravio.ion.security.TimeoutTracker;
import com.ixravio.ion.security.authentication.biometrics.BiometricManager;
import com.ixravio.ion.security.authentication.biometrics.BiometricUtils;
import com.ixravio.ion.security.authentication.biometrics.IonBiometricManager;
import com.ixravio.ion.security.authentication.pin.IonPinManager;
import com.ixravio.ion.security.authentication.pin.PinManager;
import com.ixravio.ion.security.authentication.pin.PinUnlockActivity;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.IonSessionUtils;
import com.ixravio.ion.session.SessionCheckHandler;
import com.ixravio.ion.util.CertUtil;
import com.ixravio.ion.util.PermissionUtils;
import com.ixravio.ion.util.RequestHelper;
import com.ixravio.ion.util.UIExecutor;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.JsonObject;

import java.net.CookieHandler;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

/**
 * Serves as its own IonResponseHandler: getResponseHandler returns this, and handleStatus passes
 * status codes on to IonCommonResponseHandler. Login screens are launched with request code 201
 * for login or unlock, 202 for deprovisioning and 203 for reauthentication.
 */
public class IonAuthenticationManager implements AuthenticationManager,
        IonResponseHandler {

    private static final String TAG = IonAuthenticationManager.class.getSimpleName();

    /**
     * Has a leading slash and is set with encodedPath, so it replaces any path on the region URL;
     * the tenant id is then appended as one more segment, giving region host +
     * /api/v2/authn/sso/inquiry/<tenantId>.
     */
    private static final String SSO_INQUIRY = "/api/v2/authn/sso/inquiry";
    /**
     * Set with encodedPath both in deleteSession and in SessionCheckJsonRequest, so the path of
     * the region or base URL is replaced rather than extended.
     */
    private static final String SESSION_URL = "authn/session";

    /**
     * The Application cast to IonAuthnApplication; it holds the authn state and the current
     * foreground activity that this manager reads and updates.
     */
    private final IonAuthnApplication application;

    /**
     * Created lazily by getBiometricManager; startUnlock does not use this field and obtains its
     * managers from BiometricManager.Factory and PinManager.Factory instead.
     */
    private BiometricManager biometricManager;
    private PinManager pinManager;

    /**
     * Static, so it is shared by every instance; enforceSecurity sets it, and the default case of
     * enforceAuthnState, the discovery-in-progress path and setCurrentlyCheckingSecurity reset it.
     * While it stays true, later enforceSecurity calls return at once.
     */
    private static boolean checkingSecurity;
    /**
     * Set by completeLogout when no activity was in the foreground to relaunch; the LOGIN_REQUIRED
     * branch of enforceAuthnState consumes it once to launch the main activity.
     */
    public static boolean loggedOutWithoutLaunch = false;

    /**
     * IonAuthenticationManager constructor takes an Application param
     *
     * @param application context which should be an instance of IonAuthnApplication
     */
    public IonAuthenticationManager(Application application) {
        // Throws ClassCastException when the given Application is not an IonAuthnApplication.
        this.application = (IonAuthnApplication) application;
    }

    /**
     * Finishes a logout after the pre-logout hooks have passed, optionally deleting the server
     * session with no listener. The tenant is read at the start, and the new state depends on
     * whether a client certificate exists for its prod flag and region.
     */
    private void completeLogout(Context context, boolean deleteSession) {
        Logger.d(TAG, "completeLogout");
        ProvisionedTenant tenant = IonAuthnSessionUtils.getTenant();

        if (deleteSession) {
            deleteSession(null);
        }

        IonAuthnSessionUtils.setProvisioningWorkflow(null);
        TimeoutTracker.onUserLogout();

        // Without a tenant the certificate lookup uses prod = true and no region.
        boolean prod = true;
        String regionId = null;

        if (tenant != null) {
            prod = tenant.prod;
            regionId = tenant.regionId;
        }

        // For example, a tenant with prod false and a certificate present for its region ends in
        // LOGIN_REQUIRED; with no matching certificate the state becomes NO_CERTIFICATE, which
        // later routes enforceAuthnState to the getting-started screen.
        application.setAuthnState(CertUtil.hasClientCert(prod, regionId) ?
                AuthnState.LOGIN_REQUIRED : AuthnState.NO_CERTIFICATE);
        SSOAuthenticationManager.doesSSOSessionExist = null;
        IonAuthnApplication.getInstance().resetSSOState();

        // Only a foreground activity can host the relaunch; otherwise the relaunch is deferred
        // through loggedOutWithoutLaunch.
        if (application.getCurrentActivity() != null) {
            IonAuthnHelper.launchMainActivity(context, false);
        } else {
            loggedOutWithoutLaunch = true;
        }
    }

    /**
     * Starts a logout from any thread; clearSession decides whether completeLogout also deletes
     * the server session.
     */
    private void logoutAndClear(final Context context, final boolean clearSession) {

        // Reposts the same call to the main thread and returns, so the body, which touches
        // activity UI, always runs on the main looper.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> logoutAndClear(context, clearSession));
            return;
        }
        IonCommonResponseHandler.clearUnauthorizedState();

        Logger.d(TAG, "logout");

        // The splash and progress dialog are shown before the in-flight check, so a repeated
        // logout request still covers the screen.
        Activity currentActivity = application.getCurrentActivity();
        if (currentActivity instanceof IonActivity) {
            IonActivity activity = (IonActivity) currentActivity;
            activity.showSplash();
            activity.getDialogs().showProgressDialog();
        }

        // A non-null logging-out token means a logout is already waiting on its hooks; this call
        // does nothing more, so the hooks run at most once per logout.
        String existingToken = IonSessionUtils.getLoggingOutToken();
        if (existingToken != null) {
            return;
        }

        String token = UUID.randomUUID().toString();
        IonSessionUtils.setLoggingOutToken(token);
        ListenableFuture<Boolean> future = IonAuthnHelper.executePreLogoutHooks();

        // The listener runs on a UIExecutor once the hook future completes; the token is cleared
        // first, so a later logout can start even if the hooks failed or were cancelled.
        future.addListener(() -> {
            Logger.d(TAG, TextHelper.newBuilder("logout#run() cancelled = ").append(future.isCancelled())
                    .append(" done = ").append(future.isDone()).append(" future = ").append(future).toString());

            IonSessionUtils.setLoggingOutToken(null);

            try {
                // The future has already completed when this listener runs, so get returns at once
                // or throws the hooks' failure or cancellation.
                Boolean hooksPassed = future.get();
                Logger.d(TAG, "logout#run() get = " + hooksPassed);

                // Logout completes only when the hooks report true and were not cancelled; a false
                // result or a caught exception falls through to the cancel path below.
                if (!future.isCancelled() && hooksPassed) {
                    Logger.d(TAG, "future not canceled and returned normally, completing logout");
                    completeLogout(context, clearSession);
                    return;
                }
            } catch (ExecutionException | InterruptedException | CancellationException e) {
                Logger.e(TAG, "error running logout hooks", e);
            }
            Logger.e(TAG, "canceling logout");
            // The current activity is read again because it may differ from the one that showed
            // the splash before the hooks ran.
            Activity activityAfterHooks = application.getCurrentActivity();
            if (activityAfterHooks instanceof IonActivity) {
                IonActivity activity = (IonActivity) activityAfterHooks;
                activity.hideSplash();
                if (activity.getDialogs() != null) {
                    activity.getDialogs().hideProgressDialog();
                }
            }
        }, new UIExecutor());
    }

    /**
     * Opens the tenant management screen; FLAG_ACTIVITY_SINGLE_TOP reuses that screen if it is
     * already on top instead of stacking another.
     */
    private static void startBadgeScreen(Context context) {
        Logger.d(TAG, "startBadgeScreen");

        Intent intent = new Intent(context, TenantManagementActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /**
     * The activity argument is not used; the result reaches the handler through
     * SessionCheckJsonRequest.deliverResponse or deliverError.
     */
    @Override
    public void checkSession(IonActivity activity, SessionCheckHandler handler) {
        if (IonSecurityRequestHelper.getSessionId() == null) {
            Logger.d(TAG, "About to checkSession() with a null session identifier");
        }
        IonApplication.getInstance().getQueue().add(new SessionCheckJsonRequest(handler));
    }

    /**
     * Does nothing when no tenant info is stored, and then the listener is never called. Otherwise
     * it deletes at the region host's authn/session path.
     */
    @Override
    public void deleteSession(CernResponseListener<CernResponse<String>> listener) {
        ProvisionedTenant tenant = IonAuthnSessionUtils.getTenantInfo();
        if (tenant != null) {
            IonSessionHelper.deleteSession(Uri.parse(IonSecurityRequestHelper.getRegionUrl(tenant.prod, tenant.regionId))
                    .buildUpon()
                    .encodedPath(SESSION_URL)
                    .build().toString(), listener);
        }
    }

    /**
     * Opens LoginActivity with COMPLETE_LOGIN false under request code 202, so the result can be
     * told apart from the 201 and 203 login flows.
     */
    @Override
    public void deprovisioningLogin(IonActivity activity) {
        Logger.d(TAG, "deprovisioningLogin");
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("COMPLETE_LOGIN", false);
        activity.startActivityForResult(intent, 202);
    }

    /**
     * While discovery initialization is running no state is enforced, and checkingSecurity is
     * reset so that a later enforceSecurity call can try again.
     */
    @Override
    public void enforceAuthnState(IonActivity activity) {
        if (!DeviceStorageUtil.getInstance().isDiscoveryInitializationInProgress()) {

            switch (getAuthnState()) {
                case PIN_REQUIRED:
                    Logger.d(TAG, "enforceSecurity: AuthnState = PIN_REQUIRED");
                    // Before unlocking, the session is checked on the server; onSuccess checks the
                    // state again because it may have changed while the request was out, and it
                    // unlocks on the current base activity rather than the captured one.
                    activity.getDialogs().showProgressDialog();
                    IonSessionHelper.checkSession(activity, new SessionCheckHandler() {
                        @Override
                        public boolean onFailure() {
                            if (activity.getDialogs() != null) {
                                activity.getDialogs().hideProgressDialog();
                            }
                            // Returning false marks the failure as not silent, so
                            // SessionCheckJsonRequest.deliverError may go on to show an error
                            // dialog.
                            return false;
                        }

                        @Override
                        public void onSuccess(Status status) {
                            if (activity.getDialogs() != null) {
                                activity.getDialogs().hideProgressDialog();
                            }
                            if (IonAuthenticationManager.this.getAuthnState()
                                    == AuthnState.PIN_REQUIRED) {
                                IonAuthenticationManager.this.startUnlock(
                                        IonActivity.getCurrentIONBaseActivity());
                            }
                        }
                    });
                    return;
                case LOGIN_REQUIRED:
                    Logger.d(TAG, "enforceSecurity: AuthnState = LOGIN_REQUIRED");
                    // Checked in priority order: a leftover authn response forces a full logout
                    // with session deletion; a deferred relaunch launches the main activity; a
                    // known tenant goes to login; no provisioned tenants goes to getting started;
                    // otherwise the tenant badge screen opens.
                    if (IonAuthnSessionUtils.getAuthnResponse() != null) {
                        logoutAndClear(activity, true);

                    } else if (loggedOutWithoutLaunch) {
                        loggedOutWithoutLaunch = false;
                        IonAuthnHelper.launchMainActivity(activity, false);
                    } else if (IonAuthnSessionUtils.getTenant() != null) {
                        startLogin(activity);
                    } else if (ProvisionedTenantStore.getAll().isEmpty()) {
                        IonAuthnHelper.startGettingStarted(activity);
                    } else {
                        startBadgeScreen(activity);
                    }
                    return;
                case REAUTH_REQUIRED:
                    Logger.d(TAG, "enforceSecurity: AuthnState = REAUTH_REQUIRED");
                    startLogin(activity);
                    return;
                // Among the switch cases only this one clears checkingSecurity; the login, unlock
                // and setup paths leave it set, so further enforceSecurity calls are ignored until
                // it is reset.
                default:
                    Logger.d(TAG, "enforceSecurity: AuthnState = default");
                    checkingSecurity = false;
                    return;
                case NO_CERTIFICATE:
                    Logger.i(TAG, "No Client Cert. Starting GettingStartedActivity.");
                    IonAuthnHelper.startGettingStarted(activity);
                    return;
            }
        }
        //If Discovery initialization is in progress don't enforce yet
        Logger.d(TAG, "enforceSecurity: Discovery not yet completed");
        checkingSecurity = false;
    }

    /**
     * Will run a series of checks to determine whether the device is in a secure state,
     * if it is not, this method will be responsible for starting up a login UI element
     * in order to ensure it is one that achieves said secure state. This has no effect
     * if one of the permission activities appears to be running.
     * @param activity active IonActivity instance
     */
    @Override
    public void enforceSecurity(IonActivity activity) {
        Logger.d(TAG, "enforceSecurity: Enforcing");
        // While a logout is in progress the screen stays covered by the splash and progress
        // dialog, and nothing is enforced or launched.
        if (IonSessionUtils.isLoggingOut()) {
            Logger.d(TAG, "enforceSecurity: isLoggingOut is true");
            activity.showSplash();
            activity.getDialogs().showProgressDialog();
            return;
        }

        // this should stop multiple login screens from being launched
        if (checkingSecurity) {
            Logger.d(TAG, "enforceSecurity: checkingSecurity returns true to stop multiples");
            return;
        }
        // Set before the permission check, so it is still true when missing permissions make this
        // method return.
        checkingSecurity = true;

        // A non-empty list means some permissions are missing; authentication is then not enforced
        // on this call.
        List<String> permissions = PermissionUtils.checkForPermissions(activity);
        if (!permissions.isEmpty()) {
            return;
        }
        enforceAuthnState(activity);
    }

    @Override
    public IonResponseHandler getResponseHandler() {
        return this;
    }

    /**
     * Unlocking goes straight to LoginActivity with force set. A plain login uses the SSO inquiry
     * only when a tenant is stored and the SSO build flag is on; otherwise LoginActivity is
     * started directly.
     */
    @Override
    public void forceLogin(final IonActivity activity, final String title, final boolean unlocking) {
        if (unlocking) {
            IonAuthnCheckpointLogger.logEvent(activity, "UNLOCK_SESSION");
            startLogin(activity, 201, title, true, true);
        } else {
            IonAuthnCheckpointLogger.logEvent(activity, "USER_LOGIN");

            ProvisionedTenant tenant = IonAuthnSessionUtils.getTenantInfo();
            if (tenant == null || !IonAuthnApplication.getSSOBuildFlag()) {
                startLogin(activity, 201, title, false, true);
                return;
            }

            final String regionUrl = IonSecurityRequestHelper.getRegionUrl(tenant.prod, tenant.regionId);
            Request getRequest = new IonJsonRequest<>("SSO Inquiry", Request.Method.GET,
                    Uri.parse(regionUrl)
                            .buildUpon()
                            .encodedPath(SSO_INQUIRY)
                            .appendPath(tenant.tenantId)
                            .build().toString(), new CernResponseListenerImpl<CernResponse<JsonObject>>() {
                @Override
                public void onResponse(CernResponse<JsonObject> ssoInquiryResponse) {
                    Logger.d(TAG, "SSO Inquiry Response");
                    JsonObject response = ssoInquiryResponse.data;
                    // Reads ssoEnabled from the inquiry body and turns on the SSO feature flag
                    // when it is true, then asks the application for its manager again so the
                    // login can go to an SSOAuthenticationManager if that is now the manager.
                    boolean ssoFlag = response.get("ssoEnabled").getAsBoolean();
                    if (ssoFlag) {
                        //Enable the SSO feature flag when the region reports SSO as enabled
                        IonAuthnApplication.getInstance().enableSSOFeatureFlag();
                    }

                    AuthenticationManager authenticationManager = IonAuthnApplication.getInstance().getAuthenticationManager();
                    if (authenticationManager instanceof SSOAuthenticationManager) {
                        authenticationManager.forceLogin(activity, title, false);
                    } else {
                        IonAuthenticationManager.startLogin(activity, 201, title, false, true);
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.e(TAG, "Force Login SSO Inquiry failed", error);
                    // On failure an error dialog offers a retry, handled by
                    // LoginRetryClickListener with the same activity and title.
                    activity.getDialogs().showError(activity.getString(R.string.sso_inquiry_title), activity.getString(R.string.sso_inquiry_error_message),
                            null, null, null, null, activity.getString(R.string.retry), new LoginRetryClickListener(activity, title));
                }
            }, null, JsonObject.class, IonApplication.getInstance());

            // Caching is off so every forced login asks the region server again.
            getRequest.setShouldCache(false);
            IonApplication.getInstance().getQueue().add(getRequest);
        }
    }

    @Override
    public AuthnState getAuthnState() {
        return application.getAuthnState();
    }

    @Override
    public BiometricManager getBiometricManager() {
        if (biometricManager == null) {
            biometricManager = new IonBiometricManager(IonApplication.getInstance());
        }
        return biometricManager;
    }

    @Override
    public PinManager getPinManager() {
        if (pinManager == null) {
            pinManager = new IonPinManager(IonApplication.getInstance());
        }
        return pinManager;
    }

    @Override
    public boolean handleStatus(int code, IonActivity activity) {
        return IonCommonResponseHandler.handleStatus(code, activity);
    }

    @Override
    public boolean initializeAuthSession(IonActivity activity) {
        // Not used by this manager.
        return false;
    }

    @Override
    public boolean isLoggedIn() {
        return getAuthnState() == AuthnState.LOGGED_IN;

    }

    /**
     * LOGIN_REQUIRED returns false at once. Otherwise a tracker state other than LOGGED_IN
     * overrides the stored state; for example, stored LOGGED_IN with tracker PIN_REQUIRED is
     * stored as PIN_REQUIRED and the method returns false. A tracker LOGGED_IN never lifts a
     * stored lock state.
     */
    @Override
    public boolean isLoggedInWithInactivityCheck() {
        AuthnState state = getAuthnState();

        if (state == AuthnState.LOGIN_REQUIRED) {
            return false;
        }

        // check for inactivity timeout
        AuthnState timeoutState = TimeoutTracker.getCurrentState();
        if (timeoutState != AuthnState.LOGGED_IN && state != timeoutState) {
            Logger.d(TAG, "checkInactivity:" + state + " timeoutState:" + timeoutState);
            application.setAuthnState(timeoutState);
        }

        return isLoggedIn();
    }

    /**
     * The server session is deleted too. attemptAutoLogin is set after logoutAndClear returns,
     * which may be before the hooks run, since the logout itself continues asynchronously.
     */
    @Override
    public void logout(final Context context) {
        logoutAndClear(context, true);
        IonAuthnHelper.attemptAutoLogin = true;
    }

    /**
     * Passes false, so only local state is reset and the server session is not deleted.
     */
    @Override
    public void logoutClientOnly(IonActivity activity) {
        IonAuthnCheckpointLogger.logEvent(activity, "LOGOUT");
        logoutAndClear(activity, false);
    }

    @Override
    public void lockSession(IonActivity activity) {
        // Not used by this manager.
    }

    /**
     * Computes a state without storing it. A provisioning workflow forces LOGIN_REQUIRED before
     * the authn response is reloaded.
     */
    @Override
    public AuthnState restoreAuthentication(boolean forcePinIfValid, boolean forceReload) {
        if (IonAuthnSessionUtils.getProvisioningWorkflow() != null) {
            // A provisioning workflow in progress always requires a login
            return AuthnState.LOGIN_REQUIRED;
        }

        boolean isReloaded = IonAuthnSessionUtils.reloadAuthnResponse(IonApplication.getInstance(), forceReload);

        // Cookies are set up when no default CookieHandler is installed, so later session requests
        // carry the session cookie.
        if (CookieHandler.getDefault() == null) {
            CernVolley.initCookies(IonApplication.getInstance());
        }

        // With a reloaded response and a session id, the timeout tracker's state is returned,
        // except that forcePinIfValid turns LOGGED_IN into PIN_REQUIRED; any other tracker state
        // passes through unchanged.
        if (isReloaded && IonSecurityRequestHelper.getSessionId() != null) {
            AuthnState result = TimeoutTracker.getCurrentState();
            Logger.d(TAG, "restoreAuthentication: timeout tracker state was:" + result);

            if (forcePinIfValid) {
                Logger.d(TAG, "restoreAuthentication: forcePinIfValid was true, PIN lock");
                if (result == AuthnState.LOGGED_IN) {
                    return AuthnState.PIN_REQUIRED;

                }
            }

            return result;

        } else {
            Logger.d(TAG, "restoreAuthentication: authn response not reloaded");
            // With no usable session, any client certificate on the device means LOGIN_REQUIRED;
            // none means NO_CERTIFICATE.
            return CertUtil.hasAnyClientCerts() ? AuthnState.LOGIN_REQUIRED : AuthnState.NO_CERTIFICATE;
        }
    }

    /**
     * Runs on each lifecycle transition of an authenticating activity and sets
     * activity.authenticated, firing onAuthnCreate, onAuthnStart and onAuthnResume only once the
     * user counts as authenticated.
     */
    @Override
    public void runAuthnLifeCycle(IonAuthnActivity activity, AuthnActivity.State transitionState) {
        boolean firstAccess = IonAuthnActivity.isFirstActivityAccess();
        // On the first activity access outside a remote process, storage from shared files is
        // migrated on releases before R and the storage map is then initialized; enforceAuthnState
        // holds off while discovery initialization is in progress.
        if (firstAccess && !ProcessUtil.isRemote(IonApplication.getInstance())) {
            DeviceStorageUtil deviceStorage = DeviceStorageUtil.getInstance();
            if (DeviceStorageUtil.isBeforeR()) {
                deviceStorage.migrateDeviceStorageFromSharedFiles();
            }

            deviceStorage.initializeDeviceStorageMapFromLocalAndDiscover(activity);
        }

        if (activity.isFinishing()) {
            activity.authenticated = false;
            return;
        }

        DialogController dialogs = activity.getDialogs();
        if (dialogs != null) {
            dialogs.hideProgressDialog();
        }

        boolean isAuthenticated = isLoggedInWithInactivityCheck();
        // && binds tighter than ||, so an unauthenticated activity that overrides unlock still
        // continues below when the state is PIN_REQUIRED or REAUTH_REQUIRED; for example, an
        // override activity in PIN_REQUIRED is marked authenticated, while the same activity in
        // LOGIN_REQUIRED gets the splash.
        if (!isAuthenticated && (
                !activity.isOverrideUnlock()
                        || getAuthnState() != AuthnState.PIN_REQUIRED
                        && getAuthnState() != AuthnState.REAUTH_REQUIRED)) {

            // IonPlatformActivity instances are marked unauthenticated without showing the splash.
            if (!(activity instanceof IonPlatformActivity)) {
                activity.showSplash();
            }
            activity.authenticated = false;

            // Security is enforced only from START onward, so a CREATE transition marks the
            // activity unauthenticated without launching any login UI.
            if (transitionState.ordinal() >= AuthnActivity.State.START.ordinal()) {
                enforceSecurity(activity);
            }
            return;
        }

        // Only a real login refreshes the inactivity timer; an activity let through by the unlock
        // override does not count as user activity.
        if (isAuthenticated) {
            this.setUserActivity(activity);
        }
        activity.hideSplash();
        activity.authenticated = true;

        // authnCreate and authnStart make onAuthnCreate and onAuthnStart fire once per activity
        // instance, however many transitions follow.
        if (!activity.authnCreate) {
            activity.authnCreate = true;
            activity.onAuthnCreate();
        }

        if (transitionState.ordinal() >= AuthnActivity.State.START.ordinal() && !activity.authnStart) {
            activity.authnStart = true;

            // showPinWizard is cleared before the wizard starts, so the PIN wizard is offered
            // once.
            if (activity.showPinWizard) {
                activity.showPinWizard = false;
                getPinManager().startPinWizard(activity);
            }

            // The biometric wizard is offered on API 28 (P) and later only when the device
            // supports biometrics and a reminder is due.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                    BiometricUtils.deviceHasBiometricAbility(application.getApplicationContext())  && BiometricUtils.remindForBiometric()) {
                getBiometricManager().startBiometricWizard(activity);
            }

            activity.onAuthnStart();
        }

        // Below RESUME the activity is marked unauthenticated again, even after the create and
        // start callbacks have run.
        if (transitionState.ordinal() >= AuthnActivity.State.RESUME.ordinal()) {
            activity.onAuthnResume();
        } else {
            activity.authenticated = false;
        }
    }

    @Override
    public void setAuthnTrackerState(AuthnState state) {
        // Not used by this manager.
    }

    @Override
    public void setCurrentlyCheckingSecurity(boolean currentlyChecking) {
        checkingSecurity = currentlyChecking;
    }

    @Override
    public void setUserActivity(Context context) {
        TimeoutTracker.onUserActivity(context);
    }

    /**
     * force is false, so startLogin launches only when the activity is an IonAuthnActivity or a
     * LoginActivity.
     */
    @Override
    public void startLogin(IonActivity activity, final String title) {
        IonAuthnCheckpointLogger.logEvent(activity, "USER_LOGIN");
        startLogin(activity, 201, title, false, false);
    }

    /**
     * Same as the public overload with no title, including its USER_LOGIN checkpoint event.
     */
    private void startLogin(IonActivity activity) {
        startLogin(activity, null);
    }

    @Override
    public void unlockSession(IonActivity activity, CernResponseListener<CernResponse<JSONObject>> listener) {
        // Not used by this manager.
    }

    @Override
    public void startReauthentication(IonActivity activity, final String title) {
        // The guard keeps repeated calls during reauthentication from launching more login
        // screens; the state is stored before the launch, and request code 203 selects the
        // reauthentication action.
        if (IonAuthnApplication.getInstance().getAuthnState() != AuthnState.REAUTH_REQUIRED) {
            IonAuthnCheckpointLogger.logEvent(activity, "SECURITY_REAUTHENTICATION");
            IonAuthnApplication.getInstance().setAuthnState(AuthnState.REAUTH_REQUIRED);
            startLogin(activity, 203, title, false, false);
        }
    }

    @Override
    public void startUnlock(IonActivity activity) {
        // Only IonAuthnActivity screens can be unlocked, and never from PinUnlockActivity itself,
        // which would otherwise start another unlock over itself.
        if (!(activity instanceof IonAuthnActivity) || activity instanceof PinUnlockActivity) {
            return;
        }
        activity.showSplash();

        PinManager pinManager = PinManager.Factory.get();
        BiometricManager biometricManager = BiometricManager.Factory.get();

        // Tried in order: biometrics when they can be shown, then the PIN when the user has one
        // and has not exceeded the maximum attempts, then a full login in unlocking mode without
        // force.
        if (BiometricUtils.canShowBiometricUnlock(activity) && biometricManager != null) {
            IonAuthnCheckpointLogger.logEvent(activity, "UNLOCK_SESSION_WITH_BIOMETRICS");
            biometricManager.startBiometricUnlock(activity);
            return;
        }

        if (pinManager != null && pinManager.currentUserHasPin() && !pinManager.currentUserHasExceededMaxAttempts()) {
            IonAuthnCheckpointLogger.logEvent(activity, "UNLOCK_SESSION_WITH_PIN");
            pinManager.startPinUnlock(activity);
            return;
        }

        IonAuthnCheckpointLogger.logEvent(activity, "UNLOCK_SESSION");
        startLogin(activity, 201, null, true, false);
    }

    /**
     * Records the checkpoint event, then does a full logout with server session deletion.
     */
    @Override
    public void userInitiatedLogout(final Context context) {
        Logger.d(TAG, "User has selected to log out");
        IonAuthnCheckpointLogger.logEvent(context, "SECURITY_USER_INITIATED_LOGOUT");
        logout(context);
    }

    /**
     * LoginActivity performs the majority of the work for performing the authentication
     * steps and providing failure/success feedback. This method handles the actual
     * kickoff of that screen.
     *
     * @param activity    requires IonActivity instance
     * @param requestCode requires an int to determine whether the
     *                    activity is a result of an auth request,
     *                    a re-auth request or an unlock request
     * @param title       requires String title as param
     * @param unlocking   boolean representation of whether unlocking or not
     * @param force       boolean representation of forced login for example via UI button
     */
    public static void startLogin(IonActivity activity, int requestCode,
                                  final String title, boolean unlocking, boolean force) {
        Logger.d(TAG, "startLogin");

        // Request codes of zero or below are logged and ignored, so no screen starts.
        if (requestCode <= 0) {
            Logger.e(TAG, "requestCode invalid " + requestCode);
            return;
        }

        // Without force, only an IonAuthnActivity or LoginActivity starts the login screen; any
        // other activity is silently skipped.
        if (force || activity instanceof IonAuthnActivity || activity instanceof LoginActivity) {
            Intent intent = new Intent(activity, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra(LoginActivity.TITLE_EXTRA, title);
            intent.putExtra(LoginActivity.UNLOCKING_EXTRA, unlocking);
            // Request code 203 selects the reauthentication action and every other code the
            // authentication action, so LoginActivity can tell which flow it runs.
            intent.setAction(requestCode == 203 ?
                    "com.ixravio.ion.security.REAUTHENTICATION_ACTION" : "com.ixravio.ion.security.AUTHENTICATION_ACTION");
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Checks the session with a GET to the authn/session path on the application's base URL. It
     * passes no listeners and handles results by overriding deliverResponse and deliverError,
     * reporting to the SessionCheckHandler.
     */
    public static class SessionCheckJsonRequest extends IonJsonRequest<JsonObject> {

        private final SessionCheckHandler handler;
        private final AuthenticationManager authenticationManager;

        /**
         * Creates a session check request that reports to the given handler.
         */
        public SessionCheckJsonRequest(SessionCheckHandler handler) {
            super("Session check", Method.GET, Uri.parse(IonApplication.getInstance().getBaseUrl()).buildUpon()
                    .encodedPath(SESSION_URL)
                    .build().toString(), null, null, JsonObject.class, IonApplication.getInstance());
            setShouldCache(false);
            this.handler = handler;
            // The manager is captured once at construction and used for the state checks and the
            // logout button.
            authenticationManager = AuthenticationManager.Factory.get();
        }

        /**
         * Nothing is shown without a current base activity. Retry runs checkSession again with the
         * same handler through the application's current manager.
         */
        private void showError(final VolleyError error) {
            final IonActivity activity = IonActivity.getCurrentIONBaseActivity();
            if (activity == null) {
                return;
            }

            DialogInterface.OnClickListener retryListener = (dialog, which) -> IonAuthnApplication.getInstance().getAuthenticationManager().checkSession(activity, handler);

            activity.getDialogs().showVolleyErrorWithLogoutOption(error, logoutListener, retryListener);
        }

        /**
         * Shared by the error dialog, the session reset dialog and the no-dialog path in
         * deliverResponse, so every route out of a failed check logs out the same way.
         */
        private final DialogInterface.OnClickListener logoutListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                IonAuthnHelper.attemptAutoLogin = false;
                authenticationManager.userInitiatedLogout(IonApplication.getInstance());
            }
        };

        /**
         * handler.onFailure is always called first, and its return value decides whether the
         * failure is silent.
         */
        @Override
        public void deliverError(final VolleyError error) {
            boolean silent = handler.onFailure();

            Logger.i(TAG, "Failed to check session ...", error);

            // Nothing is shown once the user is already logged out or has no certificate.
            // Communication and server errors always show the dialog; other errors show it only
            // when the common response handler did not handle the status.
            if (!silent && authenticationManager.getAuthnState() != AuthnState.LOGIN_REQUIRED &&
                    authenticationManager.getAuthnState() != AuthnState.NO_CERTIFICATE) {
                // Show the error unless the common response handler took care of the status
                if (RequestHelper.isCommunicationError(error) || RequestHelper.isServerError(error) || !IonCommonResponseHandler.handleStatus(this, error)) {
                    showError(error);
                }
            }
        }

        @Override
        public void deliverResponse(CernResponse<JsonObject> response) {

            if (response != null && response.data != null) {
                Logger.d(TAG, TextHelper.newBuilder("check session response: ").append(response.data).toString());
            } else {
                Logger.d(TAG, "received check session response with no data");
            }

            // Once the state is LOGIN_REQUIRED or NO_CERTIFICATE, the response is ignored and the
            // handler is not notified.
            if (authenticationManager.getAuthnState() == AuthnState.LOGIN_REQUIRED ||
                    authenticationManager.getAuthnState() == AuthnState.NO_CERTIFICATE) {
                // Already logged out; nothing to do
                return;
            }

            // Without a current base activity the handler is not notified either.
            IonActivity activity = IonActivity.getCurrentIONBaseActivity();
            if (activity == null) {
                return;
            }

            if (activity.getDialogs() != null) {
                // Dismisses any cancel/retry dialog left by an earlier failed check now that a
                // response has arrived.
                activity.getDialogs().hideCancelRetryDialog();
            }

            // A session is valid only when the response holds a "user" object. Its hasPin flag is
            // persisted, and the handler receives a null Status. Anything else shows a session
            // reset dialog whose button logs out, or logs out at once without a dialog controller.
            if (response != null && response.data != null && response.data.has("user")) {
                final JsonObject user = response.data.get("user").getAsJsonObject();
                boolean hasPin = user.get("hasPin").getAsBoolean();

                IonAuthnSessionUtils.persistHasPin(activity.getApplicationContext(), hasPin);

                Logger.d(TAG, "session hasPin = " + hasPin);

                handler.onSuccess(null);
            } else {
                Logger.w(TAG, "No valid session. Logging out...");
                if (activity.getDialogs() != null) {
                    activity.getDialogs().showSessionReset(logoutListener);
                } else {
                    // Without a dialog controller the logout listener runs directly with a null
                    // dialog.
                    logoutListener.onClick(null, DialogInterface.BUTTON_POSITIVE);
                }
            }
        }
    }
}
