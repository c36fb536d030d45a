package com.ixravio.ion.security;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import app.security.listeners.CancelLogoutClickListener;
import app.security.listeners.UserLogoutClickListener;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.ixravio.ion.error.IonErrorFragment;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.IonAuthnCheckpointLogger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.request.CookieUtil;
import com.ixravio.ion.request.security.IonJsonRequest;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.session.AuthnResponse;
import com.ixravio.ion.session.Capabilities;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.User;
import com.ixravio.ion.util.RequestHelper;

import java.io.IOException;

/**
 * The in-app (non-SSO) login screen. It shows the tenant's login page,
 * {@code {baseUrl}/authn/login/{tenantId}}, in a {@link LoginWebView}. A successful form post
 * redirects to {@code .../session_complete?code=...}, which {@link LoginPageWebViewClient} hands
 * to {@link #completeLogin(String)}; the session is fetched with that URL and the result goes back
 * to the screen that started the login:
 * <ul>
 * <li>provisioning (access code screen): RESULT_OK with ACCESS_CODE_CLAIMED, and the access code
 * screen finishes the login; a refused login gives RESULT_CANCELED with LOGIN_PROVISION_FAIL;</li>
 * <li>deprovisioning (extra COMPLETE_LOGIN false): RESULT_OK with LOGIN_USERID, without logging in;</li>
 * <li>otherwise (login, unlock, reauthentication): the user is logged in and RESULT_OK returned.</li>
 * </ul>
 */
public class LoginActivity extends IonActivity implements IonErrorFragment.RetryListener {
    private static final String TAG = LoginActivity.class.getSimpleName();

    /**
     * String extra: the title of the screen (the tenant name), may be null.
     */
    public static final String TITLE_EXTRA = LoginActivity.class.getName() + ".TITLE";

    /**
     * Boolean extra: true when the login unlocks a locked session.
     */
    public static final String UNLOCKING_EXTRA = LoginActivity.class.getName() + ".UNLOCKING";

    /**
     * Boolean extra, true by default. False (deprovisioning) only proves the user: nobody is logged
     * in and the user name comes back in {@link #LOGIN_USERID_EXTRA}.
     */
    public static final String COMPLETE_LOGIN_EXTRA = "COMPLETE_LOGIN";

    /**
     * String result extra: the user name of a deprovisioning login.
     */
    public static final String LOGIN_USERID_EXTRA = "LOGIN_USERID";

    /**
     * Boolean result extra: the server refused the login of a device being provisioned.
     */
    public static final String LOGIN_PROVISION_FAIL_EXTRA = "LOGIN_PROVISION_FAIL";

    private static final String LOGIN_PATH = "authn/login";
    private static final String REAUTHENTICATION_ACTION = "com.ixravio.ion.security.REAUTHENTICATION_ACTION";

    /**
     * Region URL of the tenant of the latest login; the session details are read from it.
     */
    public static String baseUrl;

    /**
     * False while the session is being fetched: back is ignored then and page errors are not shown.
     */
    public boolean canPressBack = true;

    public boolean unlocking = false;

    private boolean completeLogin = true;

    private LoginWebView loginWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableSecureWindow();
        setContentView(R.layout.activity_login);
        loginWebView = findViewById(R.id.login_web_view);

        // The action bar appears together with the page (LoginWebView calls showActionBar).
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        readExtras(getIntent());
        IonAuthnCheckpointLogger.logEvent(this, "LOGIN_SCREEN_DISPLAYED");
        loadLoginPage();
    }

    /**
     * A new login request for the screen on top (it is started SINGLE_TOP) starts over with a
     * fresh login page.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        readExtras(intent);
        canPressBack = true;
        getDialogs().hideProgressDialog();
        IonErrorFragment.removeErrorFragment(this);
        loadLoginPage();
    }

    @Override
    public void onDestroy() {
        if (loginWebView != null) {
            loginWebView.destroy();
        }
        super.onDestroy();
    }

    private void readExtras(Intent intent) {
        unlocking = intent.getBooleanExtra(UNLOCKING_EXTRA, false);
        completeLogin = intent.getBooleanExtra(COMPLETE_LOGIN_EXTRA, true);
        final String title = intent.getStringExtra(TITLE_EXTRA);
        setTitle(title != null ? title : getString(R.string.login_activity_title));
    }

    /**
     * Loads {@code {regionUrl}/authn/login/{tenantId}} for the tenant being logged in to (the one of
     * the provisioning workflow, or else the selected one).
     */
    private void loadLoginPage() {
        final ProvisionedTenant tenant = IonAuthnSessionUtils.getTenantInfo();
        final String regionUrl = tenant != null ? IonSecurityRequestHelper.getRegionUrl(tenant.prod, tenant.regionId) : null;
        if (regionUrl == null || tenant.tenantId == null) {
            Logger.e(TAG, "No tenant or region URL to log in to: " + tenant);
            final Intent data = new Intent();
            data.putExtra(LOGIN_PROVISION_FAIL_EXTRA, IonAuthnSessionUtils.isInProvisioningWorkflow());
            setResult(Activity.RESULT_CANCELED, data);
            finish();
            return;
        }
        baseUrl = regionUrl;
        final String loginUrl = Uri.parse(regionUrl).buildUpon()
                .encodedPath(LOGIN_PATH)
                .appendPath(tenant.tenantId)
                .build().toString();
        Logger.d(TAG, "loading login page " + loginUrl);
        loginWebView.loadLoginPage(loginUrl);
    }

    public void showActionBar() {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
        }
    }

    /**
     * Called with the URL the login form redirected to; fetches the session with it. A second call
     * while the first is running is ignored.
     */
    public void completeLogin(String sessionCompleteUrl) {
        if (!canPressBack) {
            Logger.d(TAG, "login already completing, ignoring " + sessionCompleteUrl);
            return;
        }
        canPressBack = false;
        getDialogs().showProgressDialog();

        final LoginJsonRequest request = new LoginJsonRequest(sessionCompleteUrl,
                new CernResponseListenerImpl<CernResponse<AuthnResponse>>() {
                    @Override
                    public void onResponse(final CernResponse<AuthnResponse> response) {
                        getDialogs().hideProgressDialog();
                        onLoginResponse(response.data);
                    }

                    @Override
                    public void onNoContent(final CernResponse<AuthnResponse> response) {
                        getDialogs().hideProgressDialog();
                        onLoginFailed(null);
                    }

                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        getDialogs().hideProgressDialog();
                        onLoginFailed(error);
                    }
                }, getIonContext());
        // The one-time code must always reach the server.
        request.setShouldCache(false);
        addRequest(request);
    }

    private void onLoginResponse(final AuthnResponse authnResponse) {
        if (authnResponse == null) {
            onLoginFailed(null);
            return;
        }
        IonAuthnCheckpointLogger.logEvent(this, "LOGIN_COMPLETE");
        IonSecurityRequestHelper.setSessionId(authnResponse.getSessionId());
        authnResponse.setIsSSOSession(false);
        CookieUtil.copyCookiesToWebview(this);

        if (!completeLogin) {
            // Deprovisioning: the user is proven; the badge screen removes the device with this
            // session and deletes it afterwards.
            final User user = authnResponse.getUser();
            final Intent data = new Intent();
            data.putExtra(LOGIN_USERID_EXTRA, user != null ? user.getUsername() : null);
            setResult(Activity.RESULT_OK, data);
            finish();
            return;
        }

        IonAuthnSessionUtils.setAuthnResponse(this, authnResponse);
        final Capabilities capabilities = authnResponse.getCapabilities();
        allowInsecureWindowCapability = capabilities != null && capabilities.screenCaptureEnabled();

        if (IonAuthnSessionUtils.isInProvisioningWorkflow()) {
            // The access code screen claims the code, stores the tenant and logs the user in.
            final Intent data = new Intent();
            data.putExtra(AccessCodeActivity.ACCESS_CODE_CLAIMED_EXTRA, true);
            setResult(Activity.RESULT_OK, data);
            finish();
            return;
        }

        final ProvisionedTenant tenant = IonAuthnSessionUtils.getTenant();
        if (tenant != null) {
            try {
                ProvisionedTenantStore.update(tenant.tenantId, tenant.idsp, tenant.isSharedTenant(), authnResponse, this);
            } catch (IOException e) {
                // The login still completes; only the stored badge keeps its old details.
                Logger.w(TAG, "During provisioning update: " + e.getMessage());
            }
        }
        IonAuthnCheckpointLogger.logEvent(this, "USER_LOGIN_SUCCESSFUL");
        IonAuthnHelper.setLoggedIn(true);
        if (IonCommonResponseHandler.reauthenticating) {
            IonCommonResponseHandler.handleUnauthorizedLoginResult(this, true);
        }
        setResult(Activity.RESULT_OK);
        finish();
    }

    private void onLoginFailed(final VolleyError error) {
        canPressBack = true;
        IonAuthnCheckpointLogger.logEvent(this, "USER_LOGIN_FAILED");
        if (error != null && (RequestHelper.isCommunicationError(error) || RequestHelper.isServerError(error))) {
            getDialogs().showVolleyError(error, (dialog, which) -> cancelLogin(), (dialog, which) -> onRetry(), null);
            return;
        }
        if (completeLogin && IonAuthnSessionUtils.isInProvisioningWorkflow()) {
            // The server refused the new device's login: the access code screen reports a failed
            // provisioning.
            final Intent data = new Intent();
            data.putExtra(LOGIN_PROVISION_FAIL_EXTRA, true);
            setResult(Activity.RESULT_CANCELED, data);
            finish();
            return;
        }
        getDialogs().showError(getString(R.string.login_error_title), getString(R.string.login_error_message),
                null, null, getString(android.R.string.cancel), (dialog, which) -> cancelLogin(),
                getString(R.string.retry), (dialog, which) -> onRetry());
    }

    /**
     * Reloads the login page, removing an error panel shown over it.
     */
    @Override
    public void onRetry() {
        loginWebView.onRetry();
    }

    /**
     * Back cancels the login. A locked or expired session is not left open by back: the user is
     * asked to log out instead.
     */
    @Override
    public void onBackPressed() {
        if (!canPressBack) {
            return;
        }
        final boolean reauthenticating = REAUTHENTICATION_ACTION.equals(getIntent().getAction());
        if (completeLogin && (unlocking || reauthenticating) && IonAuthnSessionUtils.getUser() != null) {
            showLogoutDialog();
            return;
        }
        cancelLogin();
    }

    private void showLogoutDialog() {
        final User user = IonAuthnSessionUtils.getUser();
        getDialogs().showError(getString(R.string.login_screen_logout_dialog_title),
                getString(R.string.login_screen_logout_dialog_message_format, user.getUsername()),
                null, null,
                getString(android.R.string.cancel), new CancelLogoutClickListener(this),
                getString(R.string.logout), new UserLogoutClickListener(this));
    }

    /**
     * Returns RESULT_CANCELED. Requests held for a reauthentication are dropped.
     */
    private void cancelLogin() {
        IonAuthnCheckpointLogger.logEvent(this, "CANCEL_LOGIN");
        if (IonCommonResponseHandler.reauthenticating) {
            IonCommonResponseHandler.handleUnauthorizedLoginResult(this, false);
        }
        // Without a session the badge screen must not log straight in again.
        if (IonAuthnSessionUtils.getAuthnResponse() == null) {
            IonAuthnHelper.attemptAutoLogin = false;
        }
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * GET of a login session URL answering the AuthnResponse JSON (the session_complete URL of the
     * login page, or the session details). Communication and server errors go straight to the
     * listener; other errors get the common handling first.
     */
    public static class LoginJsonRequest extends IonJsonRequest<AuthnResponse> {

        public LoginJsonRequest(String url, CernResponseListener<CernResponse<AuthnResponse>> responseListener, Context context) {
            super("Retrieve authentication info", Request.Method.GET, url, responseListener, null, AuthnResponse.class, context);
        }

        @Override
        public void deliverError(VolleyError volleyError) {
            if ((RequestHelper.isCommunicationError(volleyError) || RequestHelper.isServerError(volleyError)) && this.errorListener != null) {
                this.errorListener.onErrorResponse(volleyError);
            } else {
                super.deliverError(volleyError);
            }
        }
    }
}
