/*
 * Turns an access code typed by the user into a provisioned tenant on the device. Submitting
 * stores the code in the session's provisioning workflow, then resolves its region: first by
 * decoding the code locally, otherwise by asking the server. With a region known, the screen
 * fetches the tenant credential, saves its client certificate and starts a forced login. When a
 * login result carries the claimed flag, the code is claimed, the tenant is built and stored, and
 * the device cache is synchronized before the screen closes. The workflow object kept by
 * IonAuthnSessionUtils is the state handed between these steps, and the static prod flag picks
 * production or non-production for every request.
 */
package com.ixravio.ion.security;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import app.text.TextHelper;
import app.security.listeners.AccessCodeFailListener;
import app.security.listeners.AccessCodeRejectListener;
import app.security.listeners.AccessCodeSubmitListener;
import app.security.listeners.AccessCodeCancelListener;
import app.security.listeners.AccessCodeConfirmListener;
import app.security.listeners.LogoutOnClickListener;
import app.security.listeners.DismissDialogClickListener;
import app.security.listeners.DismissDialogOnClickListener;
import app.security.listeners.OpenAccessRequestClickListener;

import com.android.volley.VolleyError;
import com.ixravio.ion.apiclient.provisioning.ClaimAccessCodeResponse;
import com.ixravio.ion.apiclient.provisioning.ProvisioningApiClient;
import com.ixravio.ion.apiclient.provisioning.RegionCheckAccessCodeResponse;
import com.ixravio.ion.apiclient.provisioning.TenantCredential;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.IonAuthnCheckpointLogger;
import com.ixravio.ion.provisioning.AccessCodeUtil;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.provisioning.ProvisioningWorkflowStatus;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.session.AuthnResponse;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.User;
import com.ixravio.ion.util.CertUtil;
import com.ixravio.ion.util.NullCheckUtils;
import com.ixravio.ion.util.RequestHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;

/**
 * Serves as its own key listener and text watcher for the access code field, so typing, deleting
 * and Enter can switch the submit button on or off and trigger submission without separate
 * listener classes.
 */
public class AccessCodeActivity extends IonActivity implements View.OnKeyListener, TextWatcher {

    private static final String TAG = AccessCodeActivity.class.getSimpleName();
    private InputMethodManager inputManager;
    private EditText editTextAccessCode;
    private Button btnSubmit;
    /**
     * Set by onBackPressed and read once by onSubmitClicked, which resets it and drops that one
     * submission.
     */
    private boolean backPressed = false;
    /**
     * Static so it outlives recreate(), which builds a new instance; set after a claim or session
     * details, acted on in onResume, and cleared again at the start of synchCache.
     */
    private static boolean setLoggedInOnResume = false;
    /**
     * Extra that marks an access code as claimed; a result for request 201 whose data carries it
     * as true leads to claimAccessCode, and requestSessionDetails puts it on this screen's own
     * intent before recreating.
     */
    public static final String ACCESS_CODE_CLAIMED_EXTRA = "com.ixravio.ion.ACCESS_CODE_CLAIMED";
    /**
     * A result returned for this request code makes this screen finish with RESULT_OK.
     */
    public static final int RETRIEVE_ACCESS_CODE = 12;
    /**
     * For request 201, this result code is excluded from the no-tenants branch and also differs
     * from RESULT_CANCELED, so it matches no branch and leaves the screen open for another
     * attempt.
     */
    public static final int RESULT_RETRY = 2;

    /**
     * Static, so it is shared by every instance and survives the finish-and-relaunch done by the
     * switch-app menu item; it chooses the heading text, the menu label, region URLs and
     * certificate storage.
     */
    public static boolean prod = true;

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        forceOverflowMenu();

        super.onCreate(savedInstanceState);
        enableSecureWindow();

        setContentView(R.layout.access_code_activity_screen);

        // Set views
        btnSubmit = findViewById(R.id.btnSubmit);
        editTextAccessCode = findViewById(R.id.editTextAccessCode);
        inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Setup the header instructional text for either prod or nonprod
        TextView tvHeading = findViewById(R.id.txtAccessCode);
        // Heading text follows the environment read at creation time, which is why switching
        // environments relaunches the screen.
        final int textId = prod ? R.string.access_code : R.string.access_code_nonprod;
        tvHeading.setText(getString(textId));

        final Button btnDoNotHaveCode = findViewById(R.id.btnDoNotHaveCode);
        btnDoNotHaveCode.setOnClickListener(new OpenAccessRequestClickListener(this));

        // Set listener for submit click
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onSubmitClicked();
            }
        });
        // Submit starts disabled; afterTextChanged and onKey enable it once the field has text.
        btnSubmit.setEnabled(false);

        // Key events drive Delete and Enter handling, while the text watcher also catches input
        // that arrives without key events, such as paste.
        editTextAccessCode.setOnKeyListener(this);
        editTextAccessCode.addTextChangedListener(this);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setIcon(android.R.color.transparent);
        }
    }

    public static boolean isProd() {

        return prod;
    }

    /**
     * Reached from the submit button and from Enter on the field. The existing session workflow is
     * reused if there is one, otherwise a new one is made. An empty code shows a dialog and stops;
     * any other code is saved into the session, a progress dialog is shown, and region discovery
     * starts. Request listeners hide that dialog in onRequestFinished.
     */
    public final void onSubmitClicked() {
        ProvisioningWorkflowStatus status = IonAuthnSessionUtils.getProvisioningWorkflow();
        // onBackPressed has already cleared the workflow, so a submit arriving after back is
        // dropped once and the flag is reset for later submits.
        if (backPressed) {
            backPressed = false;
            Logger.i(TAG, "Made attempt to submit access code with null status.");
            return;
        }
        if (status == null) {
            status = new ProvisioningWorkflowStatus();
        }
        // Marks the region as not yet resolved; both discovery paths set this back to false once a
        // region is found.
        status.discovery = true;
        status.accessCode = editTextAccessCode.getText().toString();
        if (NullCheckUtils.isNullOrEmpty(status.accessCode)) {
            showEmptyAccessCodeError();
        } else {
            IonAuthnSessionUtils.setProvisioningWorkflow(status);
            getDialogs().showProgressDialog();
            discoverRegionForAccessCode(status);
        }
    }

    private void showEmptyAccessCodeError() {
        getDialogs().showError(getString(R.string.access_code_no_code_entered_title),
                getString(R.string.access_code_no_code_entered_message), getString(android.R.string.ok), null, null,
                null, null, null);
    }

    private void showCertificateError() {
        IonAuthnCheckpointLogger.logEvent(this, "DEVICE_CERTIFICATION_ALERT_DISPLAYED");
        getDialogs().showError(getString(R.string.certificate_error_title),
                getString(R.string.certificate_error_message), getString(android.R.string.ok), null, null, null, null,
                null);
    }

    private void showUnsupportedRegionError(final String title) {
        Logger.e(TAG, "Region returned for given access code not configured.");
        getDialogs().showError(title, getString(R.string.access_code_unsupported_region), null, null,
                getString(android.R.string.ok), null, null, null);
    }

    /**
     * Static so it can be used with any IonActivity; the OK button gets a LogoutOnClickListener,
     * and nothing is shown when the activity is null.
     */
    private static void showProvisioningErrorDialog(final IonActivity activity) {

        final LogoutOnClickListener listener = new LogoutOnClickListener(activity);
        if (activity != null) {
            activity.getDialogs().showError(activity.getString(R.string.provisioning_error_title),
                    activity.getString(R.string.provisioning_error_message), activity.getString(android.R.string.ok),
                    listener);
        }
    }

    /**
     * Runs before the field handles the key, so on Delete the length is still the old one: a
     * length of 1 means the field is about to become empty and submit is disabled. Enter submits
     * only on key up, so one press submits once. Any other key enables submit. Returning false
     * lets the field process every key normally.
     */
    @Override
    public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
        if (v == editTextAccessCode) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                if (editTextAccessCode.getText().length() == 1) {
                    btnSubmit.setEnabled(false);
                    Logger.d(TAG, "submit disabled");
                }
            } else if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
                onSubmitClicked();
            } else {
                btnSubmit.setEnabled(true);
                Logger.d(TAG, "submit enabled");
            }
        }
        return false;
    }

    @Override
    public void beforeTextChanged(final CharSequence charSequence, final int start, final int count, final int after) {
        // does not matter
    }

    @Override
    public void onTextChanged(final CharSequence charSequence, final int start, final int before, final int count) {
        // does not matter
    }

    /**
     * Keeps the button in step with the real content; for example, pasting "ABC" gives length 3
     * and enables it, and clearing the field gives 0 and disables it.
     */
    @Override
    public void afterTextChanged(final Editable editable) {
        Logger.d(TAG, "afterTextChanged");
        btnSubmit.setEnabled(editable.length() > 0);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result of request 201. Order of checks matters: OK with the claimed extra leads to a
        // claim; 97 restarts the forced login; with no provisioned tenants stored, any result
        // except RESULT_RETRY is handled as a provisioning failure; only after that is a plain
        // cancel handled.
        if (requestCode == 201) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.getBooleanExtra(ACCESS_CODE_CLAIMED_EXTRA, false)) {
                    claimAccessCode();
                }
            } else if (resultCode == 97) {
                // Expects the workflow and its tenantCredential to be present, as getCredentials
                // leaves them before it starts the forced login.
                final ProvisioningWorkflowStatus provisioningWorkflow = IonAuthnSessionUtils.getProvisioningWorkflow();
                // Clears the stored authn response before logging in again for the same tenant
                // display, in the same way as getCredentials.
                IonAuthnSessionUtils.setAuthnResponse(this, null);
                IonAuthnApplication.getInstance().getAuthenticationManager()
                        .forceLogin(this, provisioningWorkflow.tenantCredential.tenantDisplay, false);
            } else if (ProvisionedTenantStore.getAll().isEmpty() && resultCode != RESULT_RETRY) {
                if (data != null && data.getBooleanExtra("LOGIN_PROVISION_FAIL", false)) {
                    showProvisioningErrorDialog(this);
                } else {
                    // Without the provision-fail flag, client certificates are removed from the
                    // device and the request queue is reset, but the screen stays open for a new
                    // code.
                    CertUtil.deleteAllClientCertsFromDevice();
                    IonAuthnApplication.getInstance().invalidateRequestQueue();
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                if (data != null && data.getBooleanExtra("LOGIN_PROVISION_FAIL", false)) {
                    showProvisioningErrorDialog(this);
                } else {
                    finishWithFail(false);
                }
            }
        } else if (requestCode == AccessCodeActivity.RETRIEVE_ACCESS_CODE) {
            setResult(RESULT_OK);
            finish();
        } else if (requestCode == SSOLoginManager.FORCE_LOGOUT_REQUEST_CODE) {
            final ProvisioningWorkflowStatus provisioningWorkflow = IonAuthnSessionUtils.getProvisioningWorkflow();

            if (provisioningWorkflow != null && provisioningWorkflow.tenantCredential != null) {
                if (provisioningWorkflow.tenantCredential.accessCode != null) {
                    handleUnprocessableEntity(this, provisioningWorkflow.tenantCredential.accessCode);
                }
                return;
            }
            Logger.e(TAG,
                    String.format("No provisioning workflow object in the cache! %s", provisioningWorkflow));
            finishWithFail(false);
        }
    }

    /**
     * Handles the unprocessable entity result. Deletes the authentication session and shows an error dialog
     * offering retry or cancel.
     */
    private static void handleUnprocessableEntity(final IonActivity activity, final String accessCode) {
        Logger.i(TAG, "UnprocessableEntity: begin method");

        final String title = activity.getString(R.string.access_code_error);
        final String retry = activity.getString(R.string.retry);
        final String cancel = activity.getString(android.R.string.cancel);
        // The message is filled in with the access code, so the user sees which code was rejected.
        final String error = activity.getString(R.string.access_code_intended_for_another_user_message, accessCode);

        // Clears any open dialog first, so the error is not shown on top of a progress or earlier
        // dialog.
        if (activity.getDialogs() != null) {
            // Cleanup in case any other dialogs are showing.
            activity.getDialogs().cleanup();
        }

        // Both buttons use shared singleton listeners rather than listeners bound to this
        // activity.
        final DismissDialogClickListener retryListener = DismissDialogClickListener.INSTANCE;
        final DismissDialogOnClickListener cancelListener = DismissDialogOnClickListener.INSTANCE;

        if (activity.getDialogs() != null) {
            activity.getDialogs().showError(title, error, null, null, cancel, cancelListener, retry, retryListener);
        }
        // Deletes the session after the dialog is queued, so the user must start over with a code.
        IonAuthnApplication.getInstance().getAuthenticationManager().deleteSession(null);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflates this screen's items before the superclass adds its own, and returns true so the
        // menu is shown.
        getMenuInflater().inflate(R.menu.access_code, menu);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // The label names the environment the user would switch to, the opposite of the current
        // one.
        menu.findItem(R.id.menu_item_switch_app).setTitle(getString(
                prod ? R.string.switch_to_nonprod_app_menu_item : R.string.switch_to_prod_app_menu_item));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The home selection is the back button in the Action Bar upper left.
        if (item.getItemId() == R.id.menu_item_about_app) {
            final Intent intent = new Intent(this, AboutAppActivity.class);
            startActivity(intent);
            return true;
        } else if (item.getItemId() == R.id.menu_item_switch_app) {

            // Leaving production needs a non-production base URL: getDefaultBaseUrl(!prod) is
            // called while prod is true, so it asks for the non-production one. If there is none,
            // an error is shown and nothing changes. Otherwise this screen finishes, the static
            // flag flips, and a new instance reads the flag in onCreate.
            if (prod) {
                final String nonProdUrlPath = IonApplication.getInstance().getBuildSettings()
                        .getDefaultBaseUrl(!prod);
                if (nonProdUrlPath == null) {
                    showUnsupportedRegionError(getString(R.string.application_authorization_title));
                } else {
                    finish();
                    prod = false;
                    startActivity(new Intent(this, AccessCodeActivity.class));
                }
            } else {
                // Switching back to production needs no URL check.
                finish();
                prod = true;
                startActivity(new Intent(this, AccessCodeActivity.class));
            }
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Toggles the soft keyboard when leaving; onResume forces it back on through
        // setEditingEnabled(true).
        inputManager.toggleSoftInput(0, 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        setEditingEnabled(true);
        // Set after a claim or session details and then recreate(); the resumed instance syncs the
        // cache using the tenant stored in the session, which those steps set before recreating.
        if (setLoggedInOnResume) {
            final ProvisionedTenant tenant = IonAuthnSessionUtils.getTenant();
            synchCache(tenant.prod, tenant.regionId);
        }
    }

    @Override
    public void onBackPressed() {
        // Clears the workflow and turns off auto-login before the default back handling, so a
        // pending request or submit cannot keep using the old workflow.
        IonAuthnSessionUtils.setProvisioningWorkflow(null);
        backPressed = true;
        IonAuthnHelper.attemptAutoLogin = false;
        super.onBackPressed();
    }

    /**
     * Enable/disable the EditText element.
     *
     * @param enable
     *            Flag for enabling the element.
     */
    public void setEditingEnabled(final boolean enable) {
        // The field may still be null if this runs before onCreate has set the views; the keyboard
        // calls below use inputManager, which onCreate also sets.
        if (editTextAccessCode != null) {
            editTextAccessCode.setEnabled(enable);
            editTextAccessCode.setFocusable(enable);
            editTextAccessCode.setFocusableInTouchMode(enable);
            // Sets the keyboard's action key to Go for this field.
            editTextAccessCode.setImeOptions(EditorInfo.IME_ACTION_GO);

            // sets the focus on the Access Code Edit Text when one first sees the Access Code Screen
            if (enable && (editTextAccessCode != null)) {
                editTextAccessCode.requestFocus();
            }
        }

        // Enabling forces the keyboard to show; disabling hides it using the submit button's
        // window token, so disabled editing during a request also hides the keyboard.
        if (enable) {
            inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        } else {
            inputManager.hideSoftInputFromWindow(btnSubmit.getWindowToken(), 0);
        }
    }

    /**
     * Tries to resolve the region without a server call. If the region decoded from the code has a
     * URL for the current environment, a credential shell holding region and environment is saved
     * and credentials are requested at once. If decoding throws IllegalArgumentException, or the
     * region has no URL for this environment, it falls back to the server check in checkRegion.
     */
    public void discoverRegionForAccessCode(final ProvisioningWorkflowStatus status) {
        String regionId = null;
        try {
            regionId = AccessCodeUtil.decodeRegion(status.accessCode);
            if (IonSecurityRequestHelper.getRegionUrl(prod, regionId) != null) {
                setEditingEnabled(false);
                status.tenantCredential = new TenantCredential();
                status.tenantCredential.regionId = regionId;
                status.tenantCredential.prod = prod;
                // The workflow is saved before getCredentials because that method reads it back
                // from the session rather than taking it as a parameter.
                status.discovery = false;
                IonAuthnSessionUtils.setProvisioningWorkflow(status);
                getCredentials(regionId);
                return;
            }
        } catch (final IllegalArgumentException e) { // Decoding region failed
            Logger.d(TAG, "Could not decode the region from the access code");
        }
        checkRegion(status);

    }

    /**
     * Asks the server for the region of the code, on the same environment as the flag. A valid
     * reply continues to getCredentials exactly as local decoding does; otherwise the listener
     * shows a dialog suited to the failure.
     */
    public void checkRegion(final ProvisioningWorkflowStatus status) {
        final CernResponseListenerImpl<CernResponse<RegionCheckAccessCodeResponse>> listener = new CernResponseListenerImpl<CernResponse<RegionCheckAccessCodeResponse>>() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                Logger.e(TAG, "access code region check error", error);
                setEditingEnabled(true);
                final AccessCodeFailListener cancelListener = new AccessCodeFailListener(AccessCodeActivity.this);
                final AccessCodeSubmitListener confirmListener = new AccessCodeSubmitListener(AccessCodeActivity.this);
                // Communication errors offer cancel or submit again; server errors close the
                // screen as failed without logging out; any other error reports the code as not
                // valid.
                if (RequestHelper.isCommunicationError(error)) {
                    getDialogs().showCommunicationError(cancelListener, confirmListener);
                } else if (RequestHelper.isServerError(error)) {
                    finishWithFail(false);
                } else {
                    getDialogs().showError(getString(R.string.access_code_error),
                        getString(R.string.access_code_not_valid_message, status.accessCode), null, null,
                        getString(android.R.string.cancel), cancelListener, getString(R.string.retry), null);

                }
            }

            @Override
            public void onRequestFinished() {
                // Hides the progress dialog opened by onSubmitClicked, whatever the outcome.
                getDialogs().hideProgressDialog();
            }

            @Override
            public void onResponse(final CernResponse<RegionCheckAccessCodeResponse> response) {

                Logger.d(TAG, "found region for access code");
                // A reply without data or without a region id is treated as an invalid code; its
                // cancel button uses AccessCodeRejectListener.
                if (response.data == null || (response.data.getId()) == null) {
                    final AccessCodeRejectListener cancelListener = new AccessCodeRejectListener(AccessCodeActivity.this);
                    getDialogs().showError(getString(R.string.access_code_error),
                        getString(R.string.access_code_not_valid_message, status.accessCode), null, null,
                        getString(android.R.string.cancel), cancelListener, getString(R.string.retry), null);
                } else {
                    final String regionUrl = IonSecurityRequestHelper.getRegionUrl(prod, response.data.getId());

                    // The server knows the region but no URL is set up for it in the current
                    // environment, so the user gets the unsupported-region error and editing stays
                    // enabled.
                    if (regionUrl == null) {
                        showUnsupportedRegionError(getString(R.string.access_code_error));
                        return;
                    }

                    setEditingEnabled(false);
                    status.tenantCredential = new TenantCredential();
                    status.tenantCredential.regionId = response.data.getId();
                    status.tenantCredential.prod = prod;
                    status.discovery = false;

                    final RegionCheckAccessCodeResponse responseData = response.data;
                    if (responseData == null) {
                        showCertificateError();
                        finish();
                        return;
                    }

                    // Saved before getCredentials, which reads the workflow back from the session.
                    IonAuthnSessionUtils.setProvisioningWorkflow(status);
                    getCredentials(responseData.getId());
                }
            }
        };

        ProvisioningApiClient.discoverRegionForAccessCode(status.accessCode, prod, listener, this);
    }

    /**
     * Requires a workflow with a tenantCredential from region discovery; otherwise it logs and
     * returns without any request. The credential request uses the code stored in that workflow.
     */
    public void getCredentials(final String regionId) {
        final ProvisioningWorkflowStatus status = IonAuthnSessionUtils.getProvisioningWorkflow();
        if ((status == null) || (status.tenantCredential == null)) {
            Logger.i(TAG, "Made attempt to get credential for access code with null status or null tenantCredential.");
            return;
        }

        getDialogs().showProgressDialog();

        final CernResponseListenerImpl<CernResponse<TenantCredential>> listener = new CernResponseListenerImpl<CernResponse<TenantCredential>>() {
            @Override
            public void onRequestFinished() {
                getDialogs().hideProgressDialog();
            }

            @Override
            public void onResponse(final CernResponse<TenantCredential> response) {
                Logger.d(TAG, "valid access code");
                // The server's credential replaces the discovery shell, so region and environment
                // are copied onto it again for the certificate save and later steps.
                status.tenantCredential = response.data;
                status.tenantCredential.regionId = regionId;
                status.tenantCredential.prod = prod;
                IonAuthnSessionUtils.setProvisioningWorkflow(status);

                try {
                    // The certificate is stored under the environment and region; if saving fails,
                    // the certificate alert is shown and the screen closes before any login
                    // begins.
                    CertUtil.saveClientCertificate(response.data.credential, prod, status.tenantCredential.regionId);
                } catch (final GeneralSecurityException e) {
                    Logger.e(TAG, "Error saving client certificate", e);
                    showCertificateError();
                    finish();
                    return;
                }

                // Invalidated after the certificate is saved and before the forced login starts.
                IonAuthnApplication.getInstance().invalidateRequestQueue();

                setEditingEnabled(false);
                // The old authn response is cleared so the forced login for this tenant starts
                // without it.
                IonAuthnSessionUtils.setAuthnResponse(AccessCodeActivity.this, null);
                final IonAuthnApplication application = IonAuthnApplication.getInstance();
                application.getAuthenticationManager()
                        .forceLogin(AccessCodeActivity.this, status.tenantCredential.tenantDisplay, false);

            }

            @Override
            public void onErrorResponse(final VolleyError error) {
                Logger.e(TAG, "access code error", error);
                setEditingEnabled(true);
                final AccessCodeCancelListener cancelListener = new AccessCodeCancelListener(AccessCodeActivity.this);
                final AccessCodeConfirmListener confirmListener = new AccessCodeConfirmListener(AccessCodeActivity.this);

                // Communication errors offer cancel or confirm; server errors close the screen as
                // failed; other errors are mapped to a message from the HTTP status or the
                // provisioning error code.
                if (RequestHelper.isCommunicationError(error)) {
                    getDialogs().showCommunicationError(cancelListener, confirmListener);
                } else if (RequestHelper.isServerError(error)) {
                    finishWithFail(false);
                } else {
                    final ProvisioningApiClient.ProvisioningError provisioningError = ProvisioningApiClient
                            .parseProvisioningError(error.networkResponse);
                    final String errorTitle = getString(R.string.access_code_error);
                    String errorMessage;
                    String positiveText = null;
                    String negativeText = null;

                    // Expects a network response here. A 404 always reads as an invalid code,
                    // whatever error code it carries.
                    if (error.networkResponse.statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                        errorMessage = getString(R.string.access_code_not_valid_message, status.accessCode);
                        positiveText = getString(android.R.string.cancel);
                        negativeText = getString(R.string.retry);
                    } else {
                        // Already claimed and expired codes offer Cancel and Retry; a revoked code
                        // offers only OK; any other code shows the generic server error dialog and
                        // returns without the dialog below.
                        switch (provisioningError.code) {
                            case ProvisioningApiClient.ProvisioningError.ACCESS_CODE_ALREADY_CLAIMED:
                                errorMessage = getString(R.string.access_code_already_claimed_message, status.accessCode);
                                positiveText = getString(android.R.string.cancel);
                                negativeText = getString(R.string.retry);
                                break;
                            case ProvisioningApiClient.ProvisioningError.ACCESS_CODE_EXPIRED:
                                errorMessage = getString(R.string.access_code_expired_message, status.accessCode);
                                positiveText = getString(android.R.string.cancel);
                                negativeText = getString(R.string.retry);
                                break;
                            case ProvisioningApiClient.ProvisioningError.ACCESS_CODE_REVOKED:
                                errorMessage = getString(R.string.access_code_revoked_message, status.accessCode);
                                positiveText = getString(android.R.string.ok);
                                break;
                            default:
                                if (getDialogs() != null) {
                                    getDialogs().showServerError(cancelListener, confirmListener);
                                }
                                return;
                        }
                    }

                    // The first button text is bound to cancelListener; the second, when present,
                    // gets no listener.
                    getDialogs().showError(errorTitle, errorMessage, null, null, positiveText,
                            cancelListener, negativeText, null);
                }
            }
        };

        ProvisioningApiClient.getTenantCredentials(status.accessCode, listener, this);
    }

    /**
     * Builds the stored tenant from a credential. A null credential gives an empty tenant whose
     * user is also null. The user is filled in only for a non-shared user with a session user.
     * Color.parseColor throws IllegalArgumentException for a string it cannot parse, and this
     * method does not catch it; a missing color falls back to DomainBlue from the activity or,
     * without one, the application.
     */
    public static ProvisionedTenant convertTenant(final TenantCredential tenantCredential,
            final boolean sharedUser, final IonActivity activity) {
        final ProvisionedTenant tenant = new ProvisionedTenant();
        if (tenantCredential == null) {
            Logger.e(TAG, "TenantCredential is null!");
            return tenant;
        }
        tenant.tenantColor = (tenantCredential.tenantColor != null) ? Color
                .parseColor(tenantCredential.tenantColor)
                : ContextCompat.getColor(activity != null ? activity : IonAuthnApplication.getInstance(), R.color.DomainBlue);
        tenant.tenantDisplay = tenantCredential.tenantDisplay;
        tenant.tenantDomain = tenantCredential.tenantDomain;
        tenant.tenantId = tenantCredential.tenantId;
        tenant.tenantLocation = tenantCredential.tenantLocation;
        tenant.regionId = tenantCredential.regionId;
        tenant.prod = tenantCredential.prod;
        tenant.idsp = tenantCredential.idsp;
        tenant.idspDescription = tenantCredential.idspDescription;
        // The user object always exists on a converted tenant, even for a shared user, where its
        // fields stay unset.
        tenant.user = new ProvisionedTenant.ProvisionedTenantUser();
        if (!sharedUser && (IonAuthnSessionUtils.getAuthnResponse() != null)
                && (IonAuthnSessionUtils.getAuthnResponse().getUser() != null)) {
            final User user = IonAuthnSessionUtils.getAuthnResponse().getUser();
            final Activity currentIONBaseActivity = IonActivity.getCurrentIONBaseActivity();
            // With SSO enabled the global id comes from getGlobalId; without it, the OpenID value
            // is used.
            tenant.user.globalId = IonAuthnApplication.isSSOEnabled() ? user.getGlobalId() : user
                    .getOpenId();
            tenant.user.username = user.getUsername();
            tenant.user.firstName = user.getFirstName();
            tenant.user.lastName = user.getLastName();
            // Name formatting prefers the current base activity's resources, then the given
            // activity, then a plain pattern: last name "Doe" and first name "Jane" give "Doe,
            // Jane".
            if (currentIONBaseActivity != null) {
                tenant.user.fullName = String.format(currentIONBaseActivity.getString(R.string.full_name),
                        user.getLastName(), user.getFirstName());
            } else if (activity != null) {
                tenant.user.fullName = String.format(activity.getString(R.string.full_name), user.getLastName(),
                        user.getFirstName());
            } else {
                tenant.user.fullName = String.format("%s, %s", user.getLastName(), user.getFirstName());
            }
        }
        return tenant;
    }

    /**
     * Passes a null activity, so the color falls back to the application context and the name to
     * the current base activity or the plain pattern.
     */
    @Deprecated
    public static ProvisionedTenant convertTenant(final TenantCredential tenantCredential,
            final boolean sharedUser) {
        return convertTenant(tenantCredential, sharedUser, null);
    }

    /**
     * Claims the code held in the workflow credential. A missing workflow, credential or code
     * fails the screen with logout. A reply with an empty username counts as a shared user.
     * Without SSO the session details are fetched next; with SSO the tenant is stored and the
     * cache synced right away.
     */
    public void claimAccessCode() {
        Logger.d(TAG, "claimAccessCode");
        final ProvisioningWorkflowStatus status = IonAuthnSessionUtils.getProvisioningWorkflow();
        if (status != null) {
            Logger.d(TAG, TextHelper.newBuilder("claimAccessCode tenant credential").append(status.tenantCredential)
                    .toString());
        } else {
            Logger.d(TAG, "claimAccessCode tenant credential is null");
        }
        if ((status == null) || (status.tenantCredential == null)
                || (status.tenantCredential.accessCode == null)) {
            Logger.d(TAG, "Access Code, Tenant Credential or Provision Workflow Status is null");
            // Passing true deletes the session as well, because a login may already have taken
            // place.
            finishWithFail(true);
            return;
        }

        getDialogs().showProgressDialog();
        Logger.d(TAG, "ProvisioningApiClient.claimAccessCode is being called");
        ProvisioningApiClient.claimAccessCode(status.tenantCredential.accessCode,
                new CernResponseListenerImpl<CernResponse<ClaimAccessCodeResponse>>() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        Logger.e(TAG, "claimAccessCode: error claiming access code");
                        CernVolley.logVolleyError("error claiming access code", error);
                        // Any claim error or empty reply fails the screen with logout.
                        finishWithFail(true);
                    }

                    @Override
                    public void onNoContent(final CernResponse<ClaimAccessCodeResponse> response) {
                        Logger.d(TAG, "claimAccessCode:onResponse: Data received was null");
                        finishWithFail(true);
                    }

                    @Override
                    public void onResponse(final CernResponse<ClaimAccessCodeResponse> response) {
                        Logger.d(TAG, String.format("claimAccessCode success: user = %s, statusCode = %s",
                                response.data.getUsername(), response.statusCode));
                        // An empty or null username marks a shared user, so convertTenant leaves
                        // the user fields empty; for example a reply with username "" yields a
                        // tenant with no user details.
                        final ProvisionedTenant tenant = convertTenant(status.tenantCredential,
                                NullCheckUtils.isNullOrEmpty(response.data.getUsername()), AccessCodeActivity.this);
                        IonAuthnSessionUtils.setTenant(tenant);

                        if (!IonAuthnApplication.isSSOEnabled()) {
                            requestSessionDetails(status.tenantCredential,
                                    NullCheckUtils.isNullOrEmpty(response.data.getUsername()));
                        } else {
                            try {
                                ProvisionedTenantStore.add(tenant);
                                Logger.i(TAG,
                                        String.format("claimAccessCode tenant %s added to the tenant store",
                                                tenant.tenantId));

                                IonAuthnCheckpointLogger.logEvent(AccessCodeActivity.this,
                                        "SECURITY_ACCESS_CODE_CLAIM_END");

                                // A shared tenant syncs straight away. Otherwise the session
                                // user's shared badge is cleared and saved before the sync.
                                if (tenant.isSharedTenant()) {
                                    synchCache(tenant.prod, tenant.regionId);
                                } else {
                                    final AuthnResponse authnResponse = IonAuthnSessionUtils.getAuthnResponse();
                                    authnResponse.getUser().setSharedBadge(false);
                                    IonAuthnSessionUtils.setAuthnResponse(AccessCodeActivity.this,
                                            authnResponse);
                                    setLoggedInOnResume = true;
                                    synchCache(tenant.prod, tenant.regionId);
                                }
                            } catch (final IOException e) {
                                // If the tenant store cannot be written, the provisioning error
                                // dialog replaces the progress dialog.
                                showProvisioningErrorDialog(AccessCodeActivity.this);
                                getDialogs().hideProgressDialog();
                            }
                        }
                    }

                }, this, prod, status.tenantCredential.regionId);
    }

    /**
     * Clears the resume flag first so onResume does not start another sync. The shared-user value
     * is read now, before the asynchronous sync, and requires a session authn response with a
     * user. The last argument passes whether a workflow is still in the session.
     */
    private void synchCache(final boolean envProd, final String regionId) {
        setLoggedInOnResume = false;
        final boolean sharedUser = IonAuthnSessionUtils.getAuthnResponse().getUser().isSharedProvision();
        DeviceStorageUtil.getInstance().synchronizeCache(new DeviceStorageUtil.DeviceStorageListener() {
            @Override
            public void alreadyInProgress() {
                // Intentionally No-op
            }

            @Override
            public void onComplete(final boolean success) {
                // On completion, whatever the value of success, the workflow is cleared and the
                // claim end is logged.
                IonAuthnSessionUtils.setProvisioningWorkflow(null);
                IonAuthnCheckpointLogger.logEvent(AccessCodeActivity.this,
                        "SECURITY_ACCESS_CODE_CLAIM_END");
                // A shared user is logged out and the screen closes with RESULT_OK; otherwise the
                // screen closes with RESULT_OK only when setLoggedIn(true) returns false.
                if (sharedUser) {
                    IonAuthnApplication.getInstance().getAuthenticationManager().logout(AccessCodeActivity.this);
                    Logger.d(TAG, "Userless badge added. Returning to the badge screen.");
                    setResult(Activity.RESULT_OK);
                    finish();
                } else if (!IonAuthnHelper.setLoggedIn(true)) {
                    setResult(Activity.RESULT_OK);
                    finish();
                }

                // The provision-changed broadcast is sent in every case, after the result is set.
                ProvisionedTenantStore.sendProvisionChangedBroadcast(envProd, regionId);
            }

        }, IonAuthnSessionUtils.getProvisioningWorkflow() != null);
    }

    /**
     * Always closes with RESULT_CANCELED and clears workflow and tenant; deleting the session is
     * optional, and claim failures use it.
     */
    public final void finishWithFail(final boolean logout) {
        setResult(Activity.RESULT_CANCELED);
        if (logout) {
            IonAuthnApplication.getInstance().getAuthenticationManager().deleteSession(null);
        }
        IonAuthnSessionUtils.setProvisioningWorkflow(null);
        IonAuthnSessionUtils.setTenant(null);
        finish();
    }

    public void requestSessionDetails(final TenantCredential tenantCredential, final boolean sharedUser) {
        IonAuthnCheckpointLogger.logEvent(this, "SECURITY_REQUEST_SESSION_DETAILS_START");
        // encodedPath replaces any path in the login base URL, so the request always goes to
        // authn/session/details on that host.
        final Uri.Builder uriBuilder = Uri.parse(LoginActivity.baseUrl).buildUpon().encodedPath("authn/session/details");

        final LoginActivity.LoginJsonRequest sessionDetailsRequest = new LoginActivity.LoginJsonRequest(
                uriBuilder.build().toString(),
                new CernResponseListenerImpl<CernResponse<AuthnResponse>>() {

                    @Override
                    public void onRequestFinished() {
                        IonAuthnCheckpointLogger.logEvent(AccessCodeActivity.this,
                                "SECURITY_REQUEST_SESSION_DETAILS_END");
                    }

                    @Override
                    public void onResponse(final CernResponse<AuthnResponse> response) {
                        // Stores the new authn response with the shared-badge flag and current
                        // server session id, and resets the max-attempts flag.
                        IonAuthnCheckpointLogger.logEvent(AccessCodeActivity.this, "LOGIN_COMPLETE");
                        final AuthnResponse authnResponse = response.data;
                        authnResponse.getUser().setSharedBadge(sharedUser);
                        authnResponse.setIonServerSessionId(IonSecurityRequestHelper.getSessionId());
                        IonAuthnSessionUtils.setAuthnResponse(AccessCodeActivity.this, authnResponse);
                        IonAuthnSessionUtils.persistHasExceededMaxAttempts(AccessCodeActivity.this, false);
                        // Screen capture is allowed only if the session capabilities permit it.
                        allowInsecureWindowCapability = authnResponse.getCapabilities().screenCaptureEnabled();
                        IonAuthnCheckpointLogger.logEvent(AccessCodeActivity.this,
                                "SECURITY_REQUEST_SESSION_DETAILS_END");

                        // After the tenant is stored and set in the session, the claimed extra and
                        // the static resume flag are set, and recreate() runs onResume on a new
                        // instance, which then syncs the cache.
                        final ProvisionedTenant tenant = convertTenant(tenantCredential, sharedUser,
                                AccessCodeActivity.this);
                        try {
                            ProvisionedTenantStore.add(tenant);
                            Logger.i(TAG, String.format("RequestSessionDetails - tenant %s added to the tenant store",
                                    tenant.tenantId));
                            IonAuthnSessionUtils.setTenant(tenant);

                            final Intent intent = getIntent(); // gets the previously created intent
                            intent.putExtra(ACCESS_CODE_CLAIMED_EXTRA, true);
                            setLoggedInOnResume = true;
                            recreate();
                        } catch (final IOException e) {
                            showProvisioningErrorDialog(AccessCodeActivity.this);
                            getDialogs().hideProgressDialog();
                        }

                    }
                }, getIonContext());

        // Caching is turned off so session details are always fetched from the server and never
        // taken from the request cache.
        sessionDetailsRequest.setShouldCache(false);
        addRequest(sessionDetailsRequest);
    }

}
