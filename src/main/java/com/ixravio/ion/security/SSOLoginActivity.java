package com.ixravio.ion.security;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.security.listeners.CancelLoginClickListener;
import app.security.listeners.RetryLoginClickListener;

import com.android.volley.VolleyError;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.IonAuthnCheckpointLogger;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.request.CookieUtil;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.session.AuthnResponse;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.SSOAuthnResponse;
import com.ixravio.ion.session.User;

import java.lang.ref.WeakReference;

/**
 * The SSO login screen. On its first resume it opens the tenant's sign-in page in a Custom Tab
 * (SSOLoginManager.startLogin). The browser returns to
 * {@code com.ixravio.ion.security://authn/complete?code=..&tenantId=..&idsp=..&principalUri=..},
 * which this activity receives through its intent filter:
 * <ul>
 * <li>a normal login, unlock or reauthentication forwards the code to the badge screen
 * (JOINED_ACTION), which joins the session; when that screen is done this one returns RESULT_OK if
 * the user is logged in;</li>
 * <li>a provisioning login (access code screen) exchanges the code here and returns RESULT_OK with
 * ACCESS_CODE_CLAIMED;</li>
 * <li>a deprovisioning login (extra COMPLETE_LOGIN false) exchanges the code here and returns
 * RESULT_OK with LOGIN_USERID.</li>
 * </ul>
 * A force logout's return ({@code .../authn/abdicate?success=..}) is passed on to
 * SSOForceLogoutActivity.
 * The browser's return creates a new instance on top of the tab; when the instance that opened the
 * page is still there, the new one hands the return on to it (CLEAR_TOP | SINGLE_TOP, which also
 * closes the tab) and finishes, so the result reaches the screen that started the login.
 */
public class SSOLoginActivity extends IonActivity {
    private static final String TAG = SSOLoginActivity.class.getSimpleName();

    public static final String JOINED_ACTION = "com.ixravio.ion.security.JOINED_ACTION";
    private static final String REDIRECT_HOST = "authn";
    private static final String CODE_PARAM = "code";
    private static final String FORCE_LOGOUT_PATH = "/abdicate";
    private static final String SUCCESS_PARAM = "success";
    private static final int CUSTOM_TAB_REQUEST_CODE = 8;

    /**
     * The instance whose sign-in page is open, waiting for the browser to return.
     */
    private static WeakReference<SSOLoginActivity> waitingActivity;

    /**
     * True when the login unlocks a locked session (the reauth page is opened).
     */
    public boolean unlocking = false;

    private boolean completeLogin = true;

    private boolean loginStarted = false;

    private boolean browserReturned = false;

    private boolean joinForwarded = false;

    private Uri pendingRedirect;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sso_login);

        final Intent intent = getIntent();
        if (isRedirect(intent)) {
            // Nothing is opened from this instance: it only handles the browser's return.
            loginStarted = true;
            if (forwardForceLogoutReturn(intent.getData())) {
                finish();
                return;
            }
            final SSOLoginActivity waiting = waitingActivity != null ? waitingActivity.get() : null;
            if (waiting != null && waiting != this && !waiting.isFinishing()) {
                Logger.d(TAG, "handing the sign-in return to the waiting login screen");
                final Intent relay = new Intent(this, SSOLoginActivity.class);
                relay.setAction(Intent.ACTION_VIEW);
                relay.setData(intent.getData());
                relay.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(relay);
                finish();
                return;
            }
            pendingRedirect = intent.getData();
        } else {
            readExtras(intent);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (isRedirect(intent)) {
            if (!forwardForceLogoutReturn(intent.getData())) {
                pendingRedirect = intent.getData();
            }
        } else {
            // A new login request (started SINGLE_TOP | CLEAR_TOP) starts over.
            setIntent(intent);
            readExtras(intent);
            loginStarted = false;
            joinForwarded = false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CUSTOM_TAB_REQUEST_CODE) {
            // Decided in onResume: the browser's return may come with it.
            browserReturned = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isFinishing()) {
            return;
        }
        if (pendingRedirect != null) {
            final Uri redirect = pendingRedirect;
            pendingRedirect = null;
            browserReturned = false;
            handleRedirect(redirect);
        } else if (joinForwarded) {
            joinForwarded = false;
            finishAfterJoin();
        } else if (!loginStarted) {
            startLogin();
        } else if (browserReturned) {
            // The sign-in page was closed without signing in.
            browserReturned = false;
            showLoginNotFinished();
        }
    }

    /**
     * Offers to open the sign-in page again or to cancel.
     */
    private void showLoginNotFinished() {
        getDialogs().showError(getString(R.string.sso_login_not_finished_title),
                getString(R.string.sso_login_not_finished_message), null, null,
                getString(android.R.string.cancel), cancelListener(),
                getString(R.string.retry), new RetryLoginClickListener(this));
    }

    @Override
    public void onBackPressed() {
        cancelListener().onClick(null, DialogInterface.BUTTON_NEGATIVE);
    }

    @Override
    public void onDestroy() {
        if (waitingActivity != null && waitingActivity.get() == this) {
            waitingActivity = null;
        }
        super.onDestroy();
    }

    private void readExtras(Intent intent) {
        unlocking = intent.getBooleanExtra(LoginActivity.UNLOCKING_EXTRA, false);
        completeLogin = intent.getBooleanExtra(LoginActivity.COMPLETE_LOGIN_EXTRA, true);
        final String title = intent.getStringExtra(LoginActivity.TITLE_EXTRA);
        setTitle(title != null ? title : getString(R.string.login_activity_title));
    }

    private boolean isRedirect(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction()) || intent.getData() == null) {
            return false;
        }
        final Uri data = intent.getData();
        return getPackageName().equals(data.getScheme()) && REDIRECT_HOST.equals(data.getHost());
    }

    /**
     * The browser's return from a force logout ({@code .../authn/abdicate?success=true|false}) goes
     * to the force logout screen, which reports it to the screen that started the logout.
     *
     * @return true if the return was a force logout one
     */
    private boolean forwardForceLogoutReturn(Uri redirect) {
        if (!FORCE_LOGOUT_PATH.equals(redirect.getPath())) {
            return false;
        }
        final Intent forceLogout = new Intent(this, SSOForceLogoutActivity.class);
        forceLogout.putExtra(SUCCESS_PARAM, Boolean.parseBoolean(redirect.getQueryParameter(SUCCESS_PARAM)));
        forceLogout.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(forceLogout);
        return true;
    }

    private void startLogin() {
        if (IonAuthnSessionUtils.getTenantInfo() == null) {
            Logger.e(TAG, "No tenant to log in to");
            final Intent data = new Intent();
            data.putExtra(LoginActivity.LOGIN_PROVISION_FAIL_EXTRA, IonAuthnSessionUtils.isInProvisioningWorkflow());
            setResult(Activity.RESULT_CANCELED, data);
            finish();
            return;
        }
        loginStarted = true;
        browserReturned = false;
        waitingActivity = new WeakReference<>(this);
        SSOLoginManager.startLogin(this, unlocking);
    }

    private void handleRedirect(Uri redirect) {
        final String code = redirect.getQueryParameter(CODE_PARAM);
        Logger.d(TAG, "sign-in page returned " + redirect.getPath());
        if (!completeLogin || IonAuthnSessionUtils.isInProvisioningWorkflow()) {
            if (code == null) {
                showLoginNotFinished();
            } else {
                exchangeCode(code);
            }
            return;
        }

        final Intent join = new Intent(this, TenantManagementActivity.class);
        join.setAction(JOINED_ACTION);
        // A return without a code (no session to join) carries no extras: the badge screen then
        // shows its list.
        if (code != null) {
            join.putExtra(SSOLoginManager.JOIN_ANY_EXTRAS_TENANT_ID, redirect.getQueryParameter(SSOLoginManager.JOIN_ANY_EXTRAS_TENANT_ID));
            join.putExtra(SSOLoginManager.JOIN_ANY_EXTRAS_IDSP, redirect.getQueryParameter(SSOLoginManager.JOIN_ANY_EXTRAS_IDSP));
            join.putExtra(SSOLoginManager.JOIN_ANY_EXTRAS_PRINCIPAL_URI, redirect.getQueryParameter(SSOLoginManager.JOIN_ANY_EXTRAS_PRINCIPAL_URI));
            join.putExtra(CODE_PARAM, code);
        }
        // An open badge screen is brought back (and this screen closed over it); otherwise a new
        // one opens on top and this screen returns its result when it comes back.
        join.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (getCallingActivity() != null) {
            joinForwarded = true;
            startActivity(join);
        } else {
            startActivity(join);
            finish();
        }
    }

    /**
     * Returns the outcome of the join made by the badge screen.
     */
    private void finishAfterJoin() {
        final boolean loggedIn = IonAuthnApplication.getInstance().getAuthnState() == AuthnState.LOGGED_IN
                && IonAuthnSessionUtils.getAuthnResponse() != null;
        Logger.d(TAG, "badge screen done, logged in = " + loggedIn);
        if (IonCommonResponseHandler.reauthenticating) {
            IonCommonResponseHandler.handleUnauthorizedLoginResult(this, loggedIn);
        }
        setResult(loggedIn ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Exchanges the one-time code for a session here, for the logins the badge screen cannot
     * complete: a device being provisioned (its tenant is not stored yet) and a deprovisioning.
     */
    private void exchangeCode(String code) {
        getDialogs().showProgressDialog();
        final boolean accepted = SSOLoginManager.completeLogin(this, new CernResponseListenerImpl<CernResponse<SSOAuthnResponse>>() {
            @Override
            public void onResponse(final CernResponse<SSOAuthnResponse> response) {
                getDialogs().hideProgressDialog();
                IonAuthnCheckpointLogger.logEvent(SSOLoginActivity.this, "LOGIN_COMPLETE");
                final AuthnResponse authnResponse = response.data.toAuthnResponse();
                IonSecurityRequestHelper.setSessionId(authnResponse.getSessionId());
                authnResponse.setIonServerSessionId(IonSecurityRequestHelper.getSessionId());
                authnResponse.setIsSSOSession(true);
                CookieUtil.copyCookiesToWebview(SSOLoginActivity.this);

                final Intent data = new Intent();
                if (!completeLogin) {
                    final User user = authnResponse.getUser();
                    data.putExtra(LoginActivity.LOGIN_USERID_EXTRA, user != null ? user.getUsername() : null);
                } else {
                    // The access code screen claims the code, stores the tenant and logs in.
                    IonAuthnSessionUtils.setAuthnResponse(SSOLoginActivity.this, authnResponse);
                    data.putExtra(AccessCodeActivity.ACCESS_CODE_CLAIMED_EXTRA, true);
                }
                setResult(Activity.RESULT_OK, data);
                finish();
            }

            @Override
            public void onErrorResponse(final VolleyError error) {
                getDialogs().hideProgressDialog();
                IonAuthnCheckpointLogger.logEvent(SSOLoginActivity.this, "USER_LOGIN_FAILED");
                getDialogs().showVolleyError(error, cancelListener(), new RetryLoginClickListener(SSOLoginActivity.this), null);
            }
        }, code);
        if (!accepted) {
            // The same code came back twice; the first one is being exchanged already.
            getDialogs().hideProgressDialog();
        }
    }

    /**
     * Cancelling a login that was not meant to log in (provisioning, deprovisioning) only returns
     * RESULT_CANCELED; otherwise it is the SSO cancel, which logs out.
     */
    private DialogInterface.OnClickListener cancelListener() {
        if (!completeLogin || IonAuthnSessionUtils.isInProvisioningWorkflow()) {
            return (dialog, which) -> {
                IonAuthnCheckpointLogger.logEvent(SSOLoginActivity.this, "CANCEL_LOGIN");
                setResult(Activity.RESULT_CANCELED);
                finish();
            };
        }
        return new CancelLoginClickListener(this);
    }
}
