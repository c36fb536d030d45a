/*
 * Maps failed request outcomes and HTTP status codes to client-side reactions: update and
 * deprovision dialogs, logout, login or PIN reauthentication, server-error dialogs, and holding
 * requests that failed while offline. handleStatus(CernRequest, VolleyError) is the entry point
 * for request errors. For statuses it does not treat itself, it falls back to handleStatus(int,
 * IonActivity). Reauthentication shares static state across calls: handleUnauthorized or
 * handleLocked sets the reauthenticating flag and gathers interrupted requests, then
 * handleUnauthorizedLoginResult must be called once the login ends to replay or cancel them.
 * Offline requests wait either in RequestHelper for NetworkStateReceiver or in a local set for the
 * user's retry choice.
 */
package com.ixravio.ion.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import app.security.listeners.AllowAllRequestFilter;
import app.security.listeners.AuthenticationLogoutClickListener;
import app.security.listeners.FailedRequestsErrorListener;
import app.security.listeners.LogoutClientOnlyListener;
import app.security.listeners.RestartFailedRequestsListener;
import app.security.listeners.UpdateRequiredResponseListener;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.IonAuthnCheckpointLogger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.security.authentication.SSOAuthenticationManager;
import com.ixravio.ion.security.authentication.SSOAuthzManager;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.util.RequestHelper;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public final class IonCommonResponseHandler {
    private static final String TAG = "IonCommonResponseHandler";
    /**
     * 420, 419 and 423 are read only by the two handleStatus overloads: 420 leads to the
     * app-authorization dialog, 419 to deprovisioning and 423 to PIN unlock.
     */
    private static final int SC_APP_AUTH_FAILED = 420;
    private static final int SC_REAUTHENTICATION_REQUIRED = 419;
    private static final int SC_LOCKED = 423;
    /**
     * Single receiver instance, registered on the application context at the end of
     * handleNotConnected; NetworkStateReceiver's private constructor keeps this the only instance.
     */
    private static final NetworkStateReceiver networkStateReceiver = new NetworkStateReceiver();
    /**
     * Non-idempotent requests waiting for the user to pick retry or cancel in the dialog from
     * handleNotConnected; every access synchronizes on the set itself, since the dialog listeners
     * run outside the static synchronized methods.
     */
    private static final Set<CernRequest<?>> notConnectedNonIdempotentRequests = new HashSet<>();
    /**
     * Set by the first handleUnauthorized or handleLocked call and cleared by
     * resetReauthenticatingState, clearUnauthorizedState or a same-session login result; while
     * true, further 401 or 423 failures only append their request instead of starting another
     * login.
     */
    public static boolean reauthenticating = false;
    /**
     * Requests interrupted during the current reauthentication. The list is replaced, never
     * cleared, so the snapshot taken by handleUnauthorizedLoginResult stays intact while new
     * failures go to the fresh list.
     */
    public static List<CernRequest<?>> unauthorizedRequests = new LinkedList<>();
    /**
     * Queue and session id captured when reauthentication starts: clearUnauthorizedState cancels
     * this queue's requests, and handleUnauthorizedLoginResult compares the id with the one after
     * login to choose between replay and cancel.
     */
    public static RequestQueue originalQueue = null;
    public static String originalSessionId = null;

    private IonCommonResponseHandler() {
        // Prevent initialization
    }

    /**
     * Returns true only for 412, 419 and 420, where a dialog or deprovisioning takes over; 401,
     * 410 and 423 still start login, client logout or PIN unlock but return false, and any other
     * status does nothing and returns false. Via handleStatus(CernRequest, VolleyError) only
     * statuses other than 401, 410 and 423 arrive here, so a 404 there ends as false.
     */
    public static boolean handleStatus(final int status, final IonActivity ionActivity) {
        if (status == HttpURLConnection.HTTP_PRECON_FAILED) {
            // Handle scenarios where we detect an app needs to be updated
            Logger.i(TAG, "Server responded expired, loading version information to show dialog.");
            handleVersionExpired(ionActivity);
            return true;
        } else if (status == SC_REAUTHENTICATION_REQUIRED) {
            Logger.i(TAG, "Server responded authentication needed, removing tenant and showing badge screen.");
            // Only this branch falls back to the current activity when none is passed, because the
            // deprovisioning dialog reads its strings from an activity.
            final IonActivity activity = ionActivity != null ? ionActivity : IonActivity.getCurrentIONBaseActivity();
            handleDeviceNotAuthorized(activity);
            return true;
        } else if (status == SC_APP_AUTH_FAILED) {
            Logger.i(TAG, "Server responded with app authorization failure");
            handleAppNotAuthorized(ionActivity);
            return true;
        } else if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
            // Handle auth errors:
            Logger.i(TAG, "Server responded not authorized, showing login.");
            handleUnauthorized(ionActivity);
        } else if (status == HttpURLConnection.HTTP_GONE) {
            AuthenticationManager.Factory.get().logoutClientOnly(ionActivity);
        } else if (status == SC_LOCKED) { // 423
            // Prompt user to unlock with pin
            handleLocked(ionActivity, null);
        }
        return false;
    }


    /**
     * Returns false for a null error, when no live IonActivity exists, or for IgnoredServerError;
     * otherwise the result comes from the branch taken. E.g. a POST failing without connectivity
     * goes to handleNotConnected and returns true, a response with status 401 queues the request
     * for reauthentication and returns true, and a 412 goes through handleStatus(int, IonActivity)
     * to the update dialog and returns true.
     */
    public static boolean handleStatus(final CernRequest<?> request, final VolleyError error) {
        if (error == null) {
            return false;
        }

        // networkResponse is null for failures with no HTTP response, so UNKNOWN is logged instead
        // of a code.
        Logger.w(TAG, "Request failed with status code " + (error.networkResponse != null ? error.networkResponse.statusCode : "UNKNOWN"),
                error);
        IonActivity activity = IonActivity.getCurrentIONBaseActivity();

        boolean handled = false;
        if (activity == null || activity.isFinishing()) {
            Logger.i(TAG, "No IonActivity. Ignoring response for request " + request);
        } else if (error instanceof IgnoredServerError) {
            // Already handled by the user; nothing to do
        } else if (RequestHelper.isCommunicationError(error)) {
            // A communication error while a connection exists is treated like a server error; only
            // a missing connection leads to the offline handling.
            if (RequestHelper.isConnected(activity)) {
                handled = handleServerError(activity, request, error);
            } else {
                handled = handleNotConnected(activity, request, error);
            }
        } else if (RequestHelper.isServerError(error)) {
            handled = handleServerError(activity, request, error);
        } else if (error.networkResponse != null) {
            int status = error.networkResponse.statusCode;
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                Logger.i(TAG, "Server responded not authorized, showing login.");
                handleUnauthorized(activity, request);
                handled = true;
            } else if (status == HttpURLConnection.HTTP_GONE) {
                AuthenticationManager.Factory.get().logoutClientOnly(activity);
                handled = true;
            } else if (status == SC_LOCKED) {
                handleLocked(activity, request);
                handled = true;
            } else {
                handled = handleStatus(status, activity);
            }
        }

        return handled;
    }

    /**
     * Static synchronized, so it shares the class lock with the reauthentication methods.
     * Background requests return false untouched; others are recorded with
     * RequestHelper.addFailedRequest before the dialog whose positive button uses
     * RestartFailedRequestsListener.INSTANCE, and their listener hears they were interrupted.
     * getServerErrorMessage must return at least two entries, passed as index 1 then index 0.
     */
    private static synchronized boolean handleServerError(final IonActivity ionActivity, final CernRequest<?> request,
            final VolleyError error) {
        CernVolley.logVolleyError("server error", error);

        if (request.isBackground()) {
            //Do not do anything with background requests
            return false;
        }

        RequestHelper.addFailedRequest(request);

        String[] messages = request.getServerErrorMessage();
        FailedRequestsErrorListener failedRequestsErrorListener = new FailedRequestsErrorListener(error);
        RestartFailedRequestsListener positiveListener = RestartFailedRequestsListener.INSTANCE;

        if (request.getCernResponseListener() != null) {
            request.getCernResponseListener().onRequestInterrupted(request);
        }
        ionActivity.getDialogs().showServerErrorDialog(failedRequestsErrorListener, positiveListener, messages[1], messages[0]);
        return true;
    }

    /**
     * Returns false only for a non-idempotent background request, which also skips registering the
     * receiver; every other case registers NetworkStateReceiver and returns true. GET, HEAD,
     * OPTIONS and TRACE can be resent without side effects, so tagged ones are parked silently for
     * NetworkStateReceiver and untagged ones are just finished; other methods wait for an explicit
     * retry or cancel choice.
     */
    private static boolean handleNotConnected(final IonActivity ionActivity, final CernRequest<?> request,
            final VolleyError error) {
        String[] messages = request.getServerErrorMessage();

        if (request.getCernResponseListener() != null) {
            request.getCernResponseListener().onRequestInterrupted(request);
        }

        if (request.getMethod() == Request.Method.GET ||
                request.getMethod() == Request.Method.HEAD ||
                request.getMethod() == Request.Method.OPTIONS ||
                request.getMethod() == Request.Method.TRACE) {
            //Y Idempotent Methods
            if (request.getTag() != null) {
                //save not connected request for later resume when connectivity returns
                RequestHelper.addNotConnectedRequest(request);
            }
            if (request.getCernResponseListener() != null) {
                request.getCernResponseListener().onRequestFinished();
            }
        } else {
            //N Non-Idempotent Methods
            if (request.isBackground()) {
                //Do not do anything with background requests
                return false;
            }
            synchronized (notConnectedNonIdempotentRequests) {
                notConnectedNonIdempotentRequests.add(request);
            }

            DialogInterface.OnClickListener positiveListener = (dialog, which) -> {
                // Drains the whole set, so one Retry click resends every pending non-idempotent
                // request, including those from earlier dialogs, and later clicks find it empty.
                for (CernRequest notifyRequest : getAndClearNotConnectedNonIdempotentRequests()) {
                    if (notifyRequest.getCernResponseListener() != null) {
                        notifyRequest.getCernResponseListener().onRequestRestarted(notifyRequest);
                    }
                    IonApplication.getInstance().getQueue().add(notifyRequest);
                }
            };

            // The session-delete request gets a retry-only error dialog with no cancel button,
            // shown after the cancel/retry dialog is hidden.
            if (request instanceof IonSessionHelper.DeleteSessionStringRequest) {
                // hide the cancel/retry dialog before showing the network error
                ionActivity.getDialogs().hideCancelRetryDialog();
                ionActivity.getDialogs().showError(ionActivity.getString(R.string.network_error_title),
                        ionActivity.getString(R.string.network_error_message),
                        null, null, null, null,
                        ionActivity.getString(com.ixravio.messagecenter.R.string.retry),
                        positiveListener, null);
            } else {
                DialogInterface.OnClickListener negativeListener = (dialog, which) -> {
                    // Cancel drains the set like Retry and delivers IgnoredServerError, wrapping
                    // the original error, to each request not already cancelled.
                    for (CernRequest failedRequest : getAndClearNotConnectedNonIdempotentRequests()) {
                        if (!failedRequest.isCanceled()) {
                            failedRequest.deliverError(new IgnoredServerError(error.networkResponse, error));
                        }
                    }
                };

                ionActivity.getDialogs().showCommunicationErrorDialog(negativeListener, positiveListener, messages[1], messages[0]);
            }
        }

        //Register Receiver to detect network change
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered on the application context so the receiver outlives the activity that showed
        // the dialog.
        ionActivity.getApplicationContext().registerReceiver(networkStateReceiver, intentFilter);

        if (!request.isBackground()) {
            DialogController.showNotConnectedToast(ionActivity);
        }
        return true;
    }

    /**
     * Copies and clears under the set's lock, so callers iterate the snapshot outside the lock and
     * requests added meanwhile land in the emptied set.
     */
    private static Collection<CernRequest<?>> getAndClearNotConnectedNonIdempotentRequests() {
        synchronized (notConnectedNonIdempotentRequests) {
            Collection<CernRequest<?>> nonIdempotentRequests = new ArrayList<>(notConnectedNonIdempotentRequests);
            notConnectedNonIdempotentRequests.clear();

            return nonIdempotentRequests;
        }
    }

    /**
     * Shows a progress dialog and asks VersionChecker for version information, with
     * UpdateRequiredResponseListener receiving the answer. On failure, or when getVersionInfo
     * returns false and the error listener is invoked directly with null, the progress dialog is
     * hidden and a non-cancelable update-required dialog appears whose button runs
     * LogoutClientOnlyListener.
     */
    private static void handleVersionExpired(final IonActivity ionActivity) {
        DialogInterface.OnClickListener positiveListener = new LogoutClientOnlyListener(ionActivity);
        UpdateRequiredResponseListener updateRequiredResponseListener = new UpdateRequiredResponseListener(ionActivity, positiveListener);

        Response.ErrorListener errorListener = error -> {
            Logger.e(TAG, "Failed to retrieve version information", error);
            if (ionActivity.getDialogs() != null) {
                ionActivity.getDialogs().hideProgressDialog();
            }
            VersionChecker.showUpdateRequiredDialog(ionActivity, ionActivity, false, null, positiveListener).setCancelable(false);
        };

        ionActivity.getDialogs().showProgressDialog();
        // Without a tenant (e.g. while provisioning) no version info is requested: show the dialog at once.
        if (!VersionChecker.getVersionInfo(updateRequiredResponseListener, errorListener)) {
            errorListener.onErrorResponse(null);
        }
    }


    /**
     * Clears IonAuthnHelper.attemptAutoLogin before the client-only logout; with SSO enabled the
     * process then ends through System.exit(0).
     */
    private static void logoutClientAndExit(final IonActivity ionActivity) {
        IonAuthnHelper.attemptAutoLogin = false;
        AuthenticationManager.Factory.get().logoutClientOnly(ionActivity);
        // if SSO is enabled exit the app entirely
        if (IonAuthnApplication.isSSOEnabled()) {
            System.exit(0);
        }
    }

    /**
     * Clears existing dialogs, then shows the application-authorization error. With SSO, OK runs
     * logoutClientAndExit and a second button logs out via AuthenticationLogoutClickListener;
     * without SSO there is only OK, and dismissing the dialog any other way also runs
     * logoutClientAndExit.
     */
    private static void handleAppNotAuthorized(final IonActivity ionActivity) {
        String title = ionActivity.getString(R.string.application_authorization_title);
        String okButton = ionActivity.getString(android.R.string.ok);
        String message = ionActivity.getString(R.string.application_authorization_body);
        String logoutButton = ionActivity.getString(R.string.logout);
        ionActivity.getDialogs().cleanup();

        DialogInterface.OnClickListener okListener = (dialog, which) -> logoutClientAndExit(ionActivity);
        AuthenticationLogoutClickListener logoutListener = new AuthenticationLogoutClickListener(ionActivity);
        DialogInterface.OnDismissListener outsideListener = dialog -> logoutClientAndExit(ionActivity);
        if (IonAuthnApplication.isSSOEnabled()) {
            ionActivity.getDialogs().showError(title, message, okButton, okListener, logoutButton, logoutListener, null, null, null);
        } else {
            ionActivity.getDialogs().showError(title, message, okButton, okListener, null, null, null, null, outsideListener);
        }

    }

    /**
     * Logs SECURITY_DEPROVISION, stores a system message naming the tenant, then logs out. Under
     * SSOAuthenticationManager, an existing authentication response leads to SSOAuthzManager
     * logout; otherwise a known tenant gets a forced SSO logout against its region URL and is
     * removed, and with neither nothing more happens. Other managers remove the tenant and log out
     * client only.
     */
    private static void handleDeviceNotAuthorized(final IonActivity ionActivity) {
        IonAuthnCheckpointLogger.logEvent(ionActivity, "SECURITY_DEPROVISION");
        Logger.i(TAG, "DeviceNotAuthorized: begin method");
        ProvisionedTenant tenant = IonAuthnSessionUtils.getTenantInfo();
        String tenantDisplayName = ProvisionedTenant.getDisplayName(tenant);
        AuthenticationManager authmgr = IonAuthnApplication.getInstance().getAuthenticationManager();
        String title = ionActivity.getString(R.string.access_deprovisioned_title);
        String okButton = ionActivity.getString(R.string.access_deprovisioned_ok);
        String message;
        // AccessCodeActivity and TenantManagementActivity get the badge-select wording; every
        // other activity gets the in-app or unlock wording.
        if (ionActivity instanceof AccessCodeActivity || ionActivity instanceof TenantManagementActivity) {
            message = ionActivity.getString(R.string.access_deprovisioned_on_badge_select_message, tenantDisplayName);
        } else {
            message = ionActivity.getString(R.string.access_deprovisioned_in_app_or_unlock_message, tenantDisplayName);
        }
        SystemMessage.configureSystemMessage(title, message, okButton);

        if (authmgr instanceof SSOAuthenticationManager) {
            if (IonAuthnSessionUtils.getAuthnResponse() != null) {
                SSOAuthzManager.Factory.get().logout(ionActivity, true, true);
            } else if (tenant != null) {
                SSOLoginManager.startForceLogout(ionActivity,
                        IonSecurityRequestHelper.getRegionUrl(tenant.prod, tenant.regionId));
                ProvisionedTenantStore.remove(tenant);
            }
        } else {
            ProvisionedTenantStore.remove(tenant);
            authmgr.logoutClientOnly(ionActivity);
        }
    }

    /**
     * The first call starts a fresh list holding this request, records session id and queue, and
     * starts reauthentication; calls while reauthenticating only append. E.g. three requests
     * failing with 401 together: the first starts the login, the other two are appended, and a
     * same-session success re-adds all three.
     */
    public static synchronized void handleUnauthorized(final IonActivity ionActivity, final CernRequest<?> request) {
        Logger.i(TAG, "handleUnauthorized() - saving request to unauthorized requests: " + request);
        if (request.getCernResponseListener() != null) {
            request.getCernResponseListener().onRequestInterrupted(request);
        }
        if (!reauthenticating) {
            reauthenticating = true;
            unauthorizedRequests = new LinkedList<>();
            unauthorizedRequests.add(request);
            originalSessionId = IonSecurityRequestHelper.getSessionId();
            Logger.i(TAG, "handleUnauthorized() triggering login. original sessionId: " + originalSessionId);
            originalQueue = IonApplication.getInstance().getQueue();
            AuthenticationManager.Factory.get().startReauthentication(ionActivity, null);
        } else {
            unauthorizedRequests.add(request);
        }
    }

    /**
     * Sets the flag but records no request, session id or queue; startReauthentication sets
     * REAUTH_REQUIRED (setting it first would make the managers skip the login). While one runs,
     * later calls start no other. If originalSessionId is null, a successful login takes the
     * different-session path.
     */
    public static synchronized void handleUnauthorized(final IonActivity ionActivity) {
        Logger.i(TAG, "handleUnauthorized()");

        if (!reauthenticating) {
            reauthenticating = true;
            Logger.i(TAG, "handleUnauthorized() triggering login. original sessionId: " + IonSecurityRequestHelper.getSessionId());
            AuthenticationManager.Factory.get().startReauthentication(ionActivity, null);
        }
    }

    /**
     * Same pattern as handleUnauthorized, but sets AuthnState.PIN_REQUIRED and starts the PIN
     * unlock. A null request, as sent by handleStatus(int, IonActivity), leaves the existing list
     * as it was; a null activity records the state without calling startUnlock.
     */
    public static synchronized void handleLocked(final IonActivity ionActivity, final CernRequest<?> request) {
        Logger.i(TAG, "handleLocked()");
        if (request != null && request.getCernResponseListener() != null) {
            request.getCernResponseListener().onRequestInterrupted(request);
        }
        if (!reauthenticating) {
            reauthenticating = true;
            if (request != null) {
                unauthorizedRequests = new LinkedList<>();
                unauthorizedRequests.add(request);
            }
            originalSessionId = IonSecurityRequestHelper.getSessionId();
            Logger.i(TAG, "handleUnauthorized() triggering login. original sessionId: " + originalSessionId);
            originalQueue = IonApplication.getInstance().getQueue();
            IonAuthnApplication.getInstance().setAuthnState(AuthnState.PIN_REQUIRED);
            if (ionActivity != null) {
                AuthenticationManager.Factory.get().startUnlock(ionActivity);
            }
        } else if (request != null) {
            unauthorizedRequests.add(request);
        }
    }

    /**
     * Swaps the list out first so requests failing during this handling go to the new list. On
     * failure every gathered request is cancelled and clearUnauthorizedState runs. On success an
     * unchanged session id replays the requests; a changed or missing original id cancels them,
     * resets state, logs SECURITY_SESSION_RESET and launches the main activity.
     */
    public static void handleUnauthorizedLoginResult(final Context context, boolean success) {
        List<CernRequest<?>> currRequests = unauthorizedRequests;
        unauthorizedRequests = new LinkedList<>();

        if (!success) {
            Logger.i(TAG, "handleUnauthorizedLoginResult - login failed. clearing requests, logging out.");

            for (CernRequest request : currRequests) {
                if (request != null) {
                    Logger.i(TAG, "handleUnauthorizedLoginResult - canceling request: " + request);
                    request.cancel();
                }
            }

            clearUnauthorizedState();
        } else {
            String currentSessionId = IonSecurityRequestHelper.getSessionId();
            if (originalSessionId != null && originalSessionId.equals(currentSessionId)) {
                // Cleared before re-adding so a replayed request that fails with 401 again starts
                // a new reauthentication instead of only being appended.
                reauthenticating = false;
                // same session ID, run previous unauthorized requests again
                Logger.i(TAG, "handleUnauthorizedLoginResult - same session ID, running unauthorized requests again");

                for (CernRequest request : currRequests) {
                    if (request.getCernResponseListener() != null) {
                        request.getCernResponseListener().onRequestRestarted(request);
                    }

                    // Re-added to the application's current queue rather than originalQueue;
                    // originalQueue and originalSessionId keep their values in this branch.
                    IonApplication.getInstance().getQueue().add(request);
                }
            } else {
                // different session ID, don't retry previous unauthorized requests
                Logger.i(TAG, "handleUnauthorizedLoginResult - different session ID, ignoring previous unauthorized requests");

                for (CernRequest request : currRequests) {
                    if (request != null) {
                        Logger.i(TAG, "handleUnauthorizedLoginResult - canceling request: " + request);
                        request.cancel();
                    }
                }

                clearUnauthorizedState();

                // Appears original session didn't match current session
                IonAuthnCheckpointLogger.logEvent(context, "SECURITY_SESSION_RESET");
                IonAuthnHelper.launchMainActivity(context, true);
            }
        }
    }

    /**
     * Clears only the flag; the request list, queue and session id stay as they are.
     */
    public static void resetReauthenticatingState() {
        reauthenticating = false;
    }

    /**
     * Besides resetting flag, list and session id, cancels the requests in the captured queue
     * matched by AllowAllRequestFilter.INSTANCE before dropping the reference.
     */
    public static synchronized void clearUnauthorizedState() {
        reauthenticating = false;
        unauthorizedRequests = new LinkedList<>();
        if (originalQueue != null) {
            originalQueue.cancelAll(AllowAllRequestFilter.INSTANCE);
            originalQueue = null;
        }
        originalSessionId = null;
    }


    /**
     * On each connectivity broadcast that finds a connection, drains RequestHelper's not-connected
     * requests, tells each listener of the restart and re-adds them to the application queue.
     * Requests in notConnectedNonIdempotentRequests are not touched here and keep waiting for the
     * dialog.
     */
    public static class NetworkStateReceiver extends BroadcastReceiver {
        private NetworkStateReceiver() {
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            //check if we reestablished connectivity.
            if (RequestHelper.isConnected(context)) {
                //resume not connected requests.
                List<CernRequest<?>> clearedRequests = RequestHelper.clearNotConnectedRequests();
                for (CernRequest request : clearedRequests) {
                    if (request.getCernResponseListener() != null) {
                        request.getCernResponseListener().onRequestRestarted(request);
                    }
                    IonApplication.getInstance().getQueue().add(request);
                }
            }
        }
    }
}
