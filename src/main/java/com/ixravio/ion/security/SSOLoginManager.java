/*
 * Runs single sign-on login, unlock and logout through browser Custom Tabs, plus the request that
 * exchanges a one-time login code for a session. startLogin builds the tenant's login or reauth
 * URL, adds query parameters through appendQueryParams, and passes the URL to VersionChecker
 * inside an SsoLoginHooksClickListener. openLoginPage opens a login URL in a tab that carries the
 * app's request headers. The code that comes back goes to completeLogin, which posts it with
 * LoginJsonRequest, and setCompleteLoginStatus maps the returned status onto the application's
 * authentication state. Two static fields are shared: oneTimeToken, the last code seen, and
 * showedFirstPage, which limits one checkpoint event to the first login page shown.
 */
package com.ixravio.ion.security;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.browser.customtabs.CustomTabsIntent;

import app.security.listeners.SsoLoginHooksClickListener;
import app.text.TextHelper;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.IonAuthnCheckpointLogger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.request.security.IonJsonRequest;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.authentication.biometrics.BiometricUtils;
import com.ixravio.ion.security.zenvovo.ZenvovoManager;
import com.ixravio.ion.session.AuthnResponse;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.SSOAuthnResponse;
import com.ixravio.ion.session.SessionCheckHandler;
import com.ixravio.ion.session.User;
import com.ixravio.ion.util.CertUtil;
import com.ixravio.ion.util.NullCheckUtils;
import com.ixravio.ion.util.RequestHelper;
import com.google.common.base.Charsets;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public final class SSOLoginManager {
    private static final String APP_ID_QUERY = "appId";
    public static final String BASE_URL_EXTRA = "baseUrl";
    /**
     * Request code passed to startActivityForResult by showLoginPage.
     */
    private static final int CHROME_CUSTOM_TAB_REQUEST_CODE = 8;
    /**
     * The %s in this path and in SESSION_UNLOCK_URL is filled with the tenant id in startLogin.
     */
    private static final String CREATE_SESSION_URL = "api/v2/authn/login/%s";
    private static final String DEVICE_ID_QUERY = "deviceId";
    private static final String EXCHANGE_TOKEN_URL = "api/v2/authn/session/create";
    public static final int FORCE_LOGOUT_REQUEST_CODE = 99;
    public static final int FORCE_LOGOUT_RESULT_FAILURE = 11;
    public static final int FORCE_LOGOUT_RESULT_SUCCESS = 13;
    private static final String FORCE_LOGOUT_URL = "api/v2/authn/session/abdicate";
    private static final String IDSP_QUERY = "idsp";
    public static final String JOIN_ANY_EXTRAS_IDSP = "idsp";
    public static final String JOIN_ANY_EXTRAS_PRINCIPAL_URI = "principalUri";
    public static final String JOIN_ANY_EXTRAS_TENANT_ID = "tenantId";
    private static final String JOIN_ANY_URL = "api/v2/authn/login";
    private static final String OS_ANDROID = "android";
    private static final String OS_QUERY = "os";
    private static final String PROVISIONING = "provisioning";
    private static final String REGION_URLS_QUERY = "regions";
    /**
     * Query parameter that carries the current session id on unlock URLs.
     */
    private static final String SESSION_ID_PARAM = "assize";
    private static final String SESSION_UNLOCK_URL = "api/v2/authn/reauth/%s";
    private static final String SHARED = "shared";
    private static final String SSO_GLOBAL_ID_PARAM = "globalId";
    private static final String TAG = SSOLoginManager.class.getSimpleName();
    private static final String TENANT = "tenant_id";
    private static final String TOKEN = "code";
    /**
     * Last code passed to completeLogin, stored as "" when the code was null; a later code equal
     * to it, ignoring case, is refused as a duplicate.
     */
    public static String oneTimeToken = "";
    /**
     * Set by the first showLoginPage call, so LOGIN_SCREEN_DISPLAYED is logged there only once
     * while the class stays loaded.
     */
    private static boolean showedFirstPage = false;

    private SSOLoginManager() {
    }

    public static void openLoginPage(IonActivity activity, String loginUrl) {
        showLoginPage(activity, loginUrl);
    }

    /**
     * In the provisioning workflow only provisioning=true is added, with no username or globalId.
     * Otherwise the tenant's user supplies both values, and the session user supplies the username
     * when the tenant has no user. For example, tenant user "a" with a null globalId and a session
     * user whose open id is "x" gives provisioning=false&username=a&globalId=x.
     */
    private static String appendQueryParams(IonActivity activity, String baseUrl, boolean unlock) {
        boolean userSetInTenant;
        Uri.Builder uriBuilder = Uri.parse(baseUrl).buildUpon();
        ProvisionedTenant tenant = IonAuthnSessionUtils.getTenantInfo();
        boolean isInProvisioningWorkflow = IonAuthnSessionUtils.isInProvisioningWorkflow();
        String username = null;
        String globalId = null;
        if (isInProvisioningWorkflow) {
            uriBuilder.appendQueryParameter(PROVISIONING, Boolean.toString(true));
        } else {
            uriBuilder.appendQueryParameter(PROVISIONING, Boolean.toString(false));
            User user = IonAuthnSessionUtils.getUser();
            if (tenant == null || tenant.user == null) {
                userSetInTenant = false;
            } else {
                Logger.d(TAG, "appendQueryParams using IonAuthnSessionUtils.getTenant().user");
                String featuredUsername = tenant.user.username;
                String openId = tenant.user.globalId;
                // The tenant's globalId takes precedence; the session user's open id is only a
                // fallback.
                if (openId == null) {
                    openId = user != null ? user.getOpenId() : null;
                }
                globalId = openId;
                username = featuredUsername;
                userSetInTenant = true;
            }
            // This path runs only when the tenant has no user. globalId stays null, so no globalId
            // parameter is added. A tenant user with a null username does not fall back to the
            // session user.
            if (!userSetInTenant && user != null) {
                Logger.d(TAG, "appendQueryParams using IonAuthnSessionUtils.getUser");
                username = user.getUsername();
            }
        }
        // Null and empty values are left out rather than sent as empty parameters.
        if (!NullCheckUtils.isNullOrEmpty(username)) {
            uriBuilder.appendQueryParameter("username", username);
        }
        if (!NullCheckUtils.isNullOrEmpty(globalId)) {
            uriBuilder.appendQueryParameter("globalId", globalId);
        }
        uriBuilder.appendQueryParameter("os", "android").appendQueryParameter("appId", activity.getPackageName());
        if (tenant != null) {
            // deviceId and idsp are added only when tenant info exists; the device id comes from
            // the certificate serial number for the tenant's prod flag and region.
            uriBuilder.appendQueryParameter("deviceId", CertUtil.getCertificateSerialNumber(tenant.prod, tenant.regionId));
            String idsp = tenant.idsp;
            if (idsp != null) {
                uriBuilder.appendQueryParameter("idsp", idsp);
            }
        }
        // Unlock URLs also carry the session id, but only when a stored authentication response
        // exists.
        if (unlock) {
            AuthnResponse resp = IonAuthnSessionUtils.getAuthnResponse();
            if (resp != null) {
                uriBuilder.appendQueryParameter(SESSION_ID_PARAM, resp.getSessionId());
            }
        }
        String url = uriBuilder.build().toString();
        Logger.d(TAG, String.format("appendQueryParams [ before : %s || after : %s ]", baseUrl, url));
        return url;
    }

    public static void appendRegions(Uri.Builder uriBuilder, Collection<String> regionLinks) {
        String regionResult = null;
        for (String regionLink : regionLinks) {
            Uri uri;
            try {
                uri = Uri.parse(regionLink);
            } catch (Exception e) {
                Logger.i(TAG, TextHelper.newBuilder("Url not able to be parsed. ").append(e.getMessage()).toString());
                continue;
            }
            String regionHost = uri.getHost();
            if (regionHost != null) {
                StringBuilder regionBuilder = new StringBuilder(regionHost);
                // Uri.getPort() returns -1 when no port is given, so only explicit ports are kept.
                if (uri.getPort() > 0) {
                    regionBuilder.append(":");
                    regionBuilder.append(uri.getPort());
                }
                if (regionResult == null) {
                    regionResult = regionBuilder.toString();
                } else {
                    regionResult = StringUtils.join(new String[]{regionResult, ";", regionBuilder.toString()});
                }
            }
        }
        if (regionResult != null) {
            uriBuilder.appendQueryParameter(REGION_URLS_QUERY, regionResult);
        }
    }

    /**
     * Returns true for any code that differs from the last one. That includes codes for which no
     * exchange request is queued because the tenant, its region or the code is empty. The code is
     * recorded as the last one (a missing code as empty) whether or not it was accepted.
     */
    public static boolean completeLogin(IonActivity activity, CernResponseListener<CernResponse<SSOAuthnResponse>> responseListener, String passedToken) {
        boolean tokenAccepted = false;
        // A null code always counts as new, because equalsIgnoreCase(null) is false.
        boolean isNewToken = !SSOLoginManager.oneTimeToken.equalsIgnoreCase(passedToken);
        if (isNewToken) {
            ProvisionedTenant tenant = IonAuthnSessionUtils.getTenantInfo();
            // The exchange needs a tenant, a region id and a non-empty code; otherwise nothing is
            // sent, but the code still counts as accepted.
            if (tenant != null && !TextUtils.isEmpty(tenant.regionId) && !TextUtils.isEmpty(passedToken)) {
                JsonObject object = new JsonObject();
                object.addProperty("tenant_id", tenant.tenantId);
                if (!TextUtils.isEmpty(passedToken)) {
                    object.addProperty("code", passedToken);
                }
                // provisioning is "true" whenever a provisioning workflow object exists, whatever
                // its contents.
                object.addProperty(PROVISIONING, IonAuthnSessionUtils.getProvisioningWorkflow() == null ? "false" : "true");
                object.addProperty(SHARED, String.valueOf(tenant.isSharedTenant()));
                // encodedPath replaces any path on the region URL with the session-create path.
                Uri.Builder uriBuilder = Uri.parse(IonSecurityRequestHelper.getRegionUrl(tenant.prod, tenant.regionId)).buildUpon().encodedPath(EXCHANGE_TOKEN_URL);
                // The body is the JSON above as UTF-8 bytes, e.g.
                // {"tenant_id":"t1","code":"c","provisioning":"false","shared":"true"}.
                LoginJsonRequest exchangeTokenRequest = new LoginJsonRequest(uriBuilder.build().toString(), responseListener, object.toString().getBytes(Charsets.UTF_8), activity);
                // Volley's response cache is off for this request, since each code is meant to be
                // exchanged once.
                exchangeTokenRequest.setShouldCache(false);
                // The result reaches responseListener. Communication and server errors go straight
                // to the request's error listener (see LoginJsonRequest.deliverError).
                activity.addRequest(exchangeTokenRequest);
            }
            tokenAccepted = true;
        } else {
            Logger.w(TAG, "A duplicate one-time-use token was sent.  Restarting the badge screen with existing intent is the best recovery.");
            IonAuthnCheckpointLogger.logEvent(activity, "LOGIN_MANAGER_DUPLICATE_AUTHORIZATION_GRANT");
        }
        // The code is recorded after the check, so sending the same code twice in a row is refused
        // the second time.
        oneTimeToken = passedToken == null ? "" : passedToken;
        return tokenAccepted;
    }

    /**
     * Unlock completion is a plain session check; the result goes to sessionCheckHandler.
     */
    public static void completeUnlock(IonActivity activity, SessionCheckHandler sessionCheckHandler) {
        IonSessionHelper.checkSession(activity, sessionCheckHandler);
    }

    /**
     * Opens the post-logout URL in a Custom Tab. It is started without a request code, so no
     * result comes back.
     */
    public static void finishLogout(IonActivity activity, String postLogoutUrl) {
        IonAuthnCheckpointLogger.logEvent(activity, "LOGOUT_FOLLOWUP_DISPLAYED");
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Uri uri = Uri.parse(postLogoutUrl);
        customTabsIntent.intent.setData(uri);
        activity.startActivity(customTabsIntent.intent, null);
    }

    /**
     * Replaces any path on baseUrl with the abdicate path, adds os and appId, and opens the result
     * in a Custom Tab.
     */
    public static void forceLogout(IonActivity activity, String baseUrl) {
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        Uri.Builder uriBuilder = Uri.parse(baseUrl).buildUpon().encodedPath(FORCE_LOGOUT_URL);
        uriBuilder.appendQueryParameter("os", "android").appendQueryParameter("appId", activity.getPackageName());
        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Uri uri = uriBuilder.build();
        customTabsIntent.intent.setData(uri);
        activity.startActivity(customTabsIntent.intent, null);
    }

    /**
     * The state is set to AUTH_PENDING first. A null response or status leaves it there and skips
     * synchCompleted. The status is lowercased and parsed with Enum.valueOf, so "LOCKED" becomes
     * locked and sets PIN_REQUIRED. A string that names no constant makes valueOf throw
     * IllegalArgumentException.
     */
    public static void setCompleteLoginStatus(AuthnResponse authnResponse) {
        IonAuthnApplication application = IonAuthnApplication.getInstance();
        application.setAuthnState(AuthnState.AUTH_PENDING);
        if (authnResponse != null && authnResponse.getStatus() != null) {
            SSOAuthnStateTracker.synchCompleted();
            switch (SessionCheckHandler.Status.valueOf(authnResponse.getStatus().toLowerCase(Locale.ROOT))) {
                case unlocked:
                    // For unlocked, the state keeps AUTH_PENDING from above; the logged-in flag is
                    // set and the biometric too-many-attempts flag is cleared.
                    IonAuthnHelper.setLoggedIn(true);
                    BiometricUtils.setTooManyAttempts(false);
                    return;
                case locked:
                    application.setAuthnState(AuthnState.PIN_REQUIRED);
                    return;
                case logged_off:
                    application.setAuthnState(AuthnState.LOGIN_REQUIRED);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * The merged common and security headers are put into a Bundle under the
     * "com.android.browser.headers" extra, which browsers that support it send with the first page
     * request. The Bundle is created only when at least one header exists, so with no headers no
     * extra is added.
     */
    private static void showLoginPage(IonActivity activity, String loginPage) {
        if (!showedFirstPage) {
            IonAuthnCheckpointLogger.logEvent(activity, "LOGIN_SCREEN_DISPLAYED");
            showedFirstPage = true;
        }
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Map<String, String> headers = CernRequest.commonHeaders(activity);
        // Security headers overwrite common headers that have the same name.
        headers.putAll(IonSecurityRequestHelper.getSecurityHeaders());
        Bundle bundle = null;
        for (String key : headers.keySet()) {
            if (bundle == null) {
                bundle = new Bundle();
            }
            bundle.putString(key, headers.get(key));
        }
        if (bundle != null) {
            customTabsIntent.intent.putExtra("com.android.browser.headers", bundle);
        }
        customTabsIntent.intent.setData(Uri.parse(loginPage));
        // The request code lets the result be matched in onActivityResult.
        activity.startActivityForResult(customTabsIntent.intent, CHROME_CUSTOM_TAB_REQUEST_CODE, null);
        // Pending dialogs, such as the progress dialog from startLogin, are cleaned up after the
        // tab is launched.
        if (activity.getDialogs() != null) {
            activity.getDialogs().cleanup();
        }
    }

    /**
     * SINGLE_TOP with CLEAR_TOP reuses an SSOForceLogoutActivity already on the back stack instead
     * of stacking a new one.
     */
    public static void startForceLogout(IonActivity activity, String baseUrl) {
        IonAuthnCheckpointLogger.logEvent(activity, "LOGOUT_FORCED");
        Logger.d(TAG, "forceLogout");
        Intent forceLogoutStart = new Intent(activity, SSOForceLogoutActivity.class);
        forceLogoutStart.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // This key has the same value as BASE_URL_EXTRA.
        forceLogoutStart.putExtra("baseUrl", baseUrl);
        forceLogoutStart.setAction("FORCE_LOGOUT_START_ACTION");
        // The result codes are FORCE_LOGOUT_RESULT_SUCCESS and FORCE_LOGOUT_RESULT_FAILURE.
        activity.startActivityForResult(forceLogoutStart, FORCE_LOGOUT_REQUEST_CODE);
    }

    /**
     * Opens the tenant-independent login path (the same value as JOIN_ANY_URL) with the regions,
     * os and appId parameters. Unlike showLoginPage, it logs LOGIN_SCREEN_DISPLAYED on every call,
     * sends no headers, and starts the tab without a request code.
     */
    public static void startJoinAny(IonActivity activity, String baseUrl, Collection<String> regionLinks) {
        IonAuthnCheckpointLogger.logEvent(activity, "LOGIN_SCREEN_DISPLAYED");
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Uri.Builder uriBuilder = Uri.parse(baseUrl).buildUpon().encodedPath("api/v2/authn/login");
        appendRegions(uriBuilder, regionLinks);
        uriBuilder.appendQueryParameter("os", "android").appendQueryParameter("appId", activity.getPackageName());
        Uri uri = uriBuilder.build();
        customTabsIntent.intent.setData(uri);
        activity.startActivity(customTabsIntent.intent, null);
        if (activity.getDialogs() != null) {
            activity.getDialogs().cleanup();
        }
    }

    public static void startLogin(IonActivity activity, boolean unlock) {
        // When Zenvovo is supported but not connected, the connection is restarted before login
        // begins.
        if (ZenvovoManager.isZenvovoSupported() && !ZenvovoManager.getInstance().isImdaConnected()) {
            ZenvovoManager.getInstance().restartConnection(IonAuthnApplication.getInstance());
        }
        ProvisionedTenant tenant = IonAuthnSessionUtils.getTenantInfo();
        // Without a tenant or tenant id, nothing happens: no dialog and no URL.
        if (tenant != null && !TextUtils.isEmpty(tenant.tenantId)) {
            Uri.Builder uriBuilder = Uri.parse(IonSecurityRequestHelper.getRegionUrl(tenant.prod, tenant.regionId)).buildUpon();
            // For example, tenant id "t1" gives api/v2/authn/login/t1, or api/v2/authn/reauth/t1
            // when unlocking.
            String urlToCall = String.format(unlock ? SESSION_UNLOCK_URL : CREATE_SESSION_URL, tenant.tenantId);
            uriBuilder.encodedPath(urlToCall);
            String baseUrl = appendQueryParams(activity, uriBuilder.build().toString(), unlock);
            activity.getDialogs().showProgressDialog();
            // With no session user, the session cookie is cleared so it does not carry into this
            // login attempt.
            if (IonAuthnSessionUtils.getUser() == null) {
                Logger.d(TAG, "onResume clearing potential cookies by previous login attempt");
                CernVolley.clearSessionCookie(activity);
            }
            VersionChecker.checkVersion(activity, new SsoLoginHooksClickListener(activity, baseUrl));
        }
    }

    /**
     * POST request that sends a JSON body and parses the reply as SSOAuthnResponse, with a fixed
     * UTF-8 JSON content type.
     */
    public static class LoginJsonRequest extends IonJsonRequest<SSOAuthnResponse> {
        private static final String CHARSET_PARAM = "; charset=";
        private static final String PROTOCOL_CONTENT_TYPE = "application/json; charset=utf-8";

        public LoginJsonRequest(String url, CernResponseListener<CernResponse<SSOAuthnResponse>> responseListener, byte[] body, IonActivity ionActivity) {
            super("Retrieve authentication info", Request.Method.POST, url, responseListener, body, SSOAuthnResponse.class, ionActivity.getIonContext());
        }

        @Override
        public String getBodyContentType() {
            return PROTOCOL_CONTENT_TYPE;
        }

        @Override
        public void deliverError(VolleyError volleyError) {
            // Communication and server errors go straight to the error listener when one is set
            // and skip the parent's handling; all other errors, and every error when no listener
            // is set, use the parent's handling.
            if ((RequestHelper.isCommunicationError(volleyError) || RequestHelper.isServerError(volleyError)) && this.errorListener != null) {
                this.errorListener.onErrorResponse(volleyError);
            } else {
                super.deliverError(volleyError);
            }
        }
    }
}
