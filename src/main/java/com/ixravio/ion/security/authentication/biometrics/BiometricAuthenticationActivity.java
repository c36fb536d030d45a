/*
 * Shows a biometric prompt as soon as the activity is created and routes its outcome. A recognized
 * biometric sets the helper's logged-in flag to false and, when SSO is enabled, asks
 * SSOAuthenticationManager to unlock the session. The unlock response either finishes with
 * AuthnState.LOGGED_IN or, on status 207, shows a PIN-duration-exceeded dialog. An unrecoverable
 * prompt error falls back to PIN unlock on the current IonActivity, first recording a permanent
 * lockout in BiometricUtils. The user's names are read in the constructor and joined into the
 * prompt subtitle in onCreate before the prompt launches.
 */
package com.ixravio.ion.security.authentication.biometrics;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricPrompt;

import app.security.listeners.biometric.BiometricReauthClickListener;

import com.android.volley.VolleyError;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.IonAuthnCheckpointLogger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.IonAuthnHelper;
import com.ixravio.ion.security.R;
import com.ixravio.ion.security.authentication.SSOAuthenticationManager;
import com.ixravio.ion.security.authentication.pin.PinManager;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.User;

import java.util.concurrent.Executor;

import org.json.JSONObject;

/**
 * An activity that utilizes biometrics to verify the device owner.
 * The SDK: Android version of the activity that is introduced to display biometric prompt for APK 28 and above if prompt is
 * displayed this activity will render, if not we will not see any rendering.
 */
public class BiometricAuthenticationActivity extends IonActivity {
    /**
     * An unlock response with this status is handled as the PIN duration having been exceeded; any
     * other status, on both the content and no-content paths, logs the user in.
     */
    private static final int HTTP_MULTI_STATUS = 207;
    private static final String TAG = BiometricAuthenticationActivity.class.getSimpleName();
    /**
     * Static, so the builder with its title and negative-button text is built once per process and
     * shared by every instance; subtitle and description are overwritten on each launch.
     */
    private static BiometricPrompt.PromptInfo.Builder biometricPromptBuilder;
    /**
     * Read from the session user when the instance is constructed; both stay null when there is no
     * session user.
     */
    private final String firstName;
    private final String lastName;
    /**
     * The tenant is resolved at construction, and its display name becomes the prompt description.
     */
    private final ProvisionedTenant tenant = IonAuthnSessionUtils.getTenant();
    private final String tenantName = ProvisionedTenant.getDisplayName(tenant);
    private String fullName;

    public BiometricAuthenticationActivity() {
        User user = IonAuthnSessionUtils.getUser();
        if (user != null) {
            firstName = user.getFirstName();
            lastName = user.getLastName();
        } else {
            firstName = null;
            lastName = null;
        }
    }

    /**
     * The continue button's listener receives this activity, so the dialog's follow-up runs
     * against this screen.
     */
    private void handleDurationPINTimedOut() {
        Logger.d(TAG, "handleDuratonPINTimedOut()");
        showError(getString(R.string.pin_duration_exceeded_title),
                getString(R.string.pin_duration_exceeded),
                getString(R.string.pin_obvious_pin_continue_button),
                new BiometricReauthClickListener(this));
    }

    private void launchBiometricPrompt() {
        // Only used when SSO is enabled, as the callback for unlockSession.
        CernResponseListener<CernResponse<JSONObject>> listener = new CernResponseListenerImpl<CernResponse<JSONObject>>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The checkpoint event is logged only when a current activity exists; finish is
                // not called here, so this activity stays open after a failed unlock request.
                IonActivity activity = IonActivity.getCurrentIONBaseActivity();
                if (activity != null) {
                    IonAuthnCheckpointLogger.logEvent(activity, "UNLOCK_REQUEST_FAILED");
                }
                CernVolley.logVolleyError("error unlocking session", error);
            }

            @Override
            public void onNoContent(CernResponse<JSONObject> response) {
                if (response.statusCode == HTTP_MULTI_STATUS) {
                    handleDurationPINTimedOut();
                } else {
                    IonAuthnApplication.getInstance().setAuthnState(AuthnState.LOGGED_IN);
                    finish();
                }
            }

            @Override
            public void onResponse(CernResponse<JSONObject> response) {
                if (response.statusCode == HTTP_MULTI_STATUS) {
                    handleDurationPINTimedOut();
                } else {
                    IonAuthnApplication.getInstance().setAuthnState(AuthnState.LOGGED_IN);
                    finish();
                }
            }
        };

        BiometricPrompt.AuthenticationCallback authCallback = new BiometricPrompt.AuthenticationCallback() {

            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                Logger.d(TAG, "An unrecoverable error occurred");
                // Only a permanent lockout sets the flag, which then makes
                // BiometricUtils.canShowBiometricUnlock return false for the rest of the process.
                if (errorCode == BiometricPrompt.ERROR_LOCKOUT_PERMANENT) {
                    BiometricUtils.setTooManyAttempts(true);
                }
                // PIN unlock starts on whatever IonActivity is current; if there is none, the
                // activity just finishes.
                IonActivity activity = IonActivity.getCurrentIONBaseActivity();
                if (activity != null) {
                    PinManager.Factory.get().startPinUnlock(activity);
                }
                finish();
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                Logger.d(TAG, "Fingerprint not recognized");
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                Logger.d(TAG, "Fingerprint recognized successfully");
                IonAuthnHelper.setLoggedIn(false);
                // Without SSO the activity finishes at once with no AuthnState change here; with
                // SSO, finishing waits for the listener.
                if (IonAuthnApplication.isSSOEnabled()) {
                    SSOAuthenticationManager ssoAuthenticationManager = new SSOAuthenticationManager(getApplication());
                    ssoAuthenticationManager.unlockSession(IonActivity.getCurrentIONBaseActivity(), listener);
                } else {
                    finish();
                }
            }
        };

        if (BiometricAuthenticationActivity.biometricPromptBuilder == null) {
            BiometricPrompt.PromptInfo.Builder promptBuilder = new BiometricPrompt.PromptInfo.Builder();
            promptBuilder.setTitle(getString(R.string.biometric_prompt_title_unlock)); //Sets the title of the prompt dialog.
            promptBuilder.setNegativeButtonText(getString(R.string.biometric_prompt_button_unlock));
            BiometricAuthenticationActivity.biometricPromptBuilder = promptBuilder;
        }

        // The main executor runs the callbacks on the main thread, where finish and the dialog
        // calls are made.
        Executor executor = IonApplication.getInstance().getMainExecutor();
        // Create a  BiometricPrompt instance ,we will pass current activity context,executor,callback function.
        BiometricPrompt biometricPrompt = new BiometricPrompt(this, executor, authCallback);
        // A failure while building or showing the prompt is only logged, leaving this activity
        // open with no prompt.
        try {
            biometricPromptBuilder.setSubtitle(fullName); //Sets the subtitle of the prompt dialog
            biometricPromptBuilder.setDescription(tenantName); //Sets the description of the prompt dialog
            BiometricPrompt.PromptInfo promptInfo = biometricPromptBuilder.build();
            Logger.d(TAG, "Starting biometric prompt display");
            biometricPrompt.authenticate(promptInfo); //Shows the prompt and starts biometric authentication.
        } catch (Exception e) {
            Logger.d(TAG, "Error generating biometric prompt: " + e);
        }
    }

    /**
     * The error is silently dropped when getDialogs returns null.
     */
    private void showError(String title, String message, String positiveButton, DialogInterface.OnClickListener onClickListener) {
        if (getDialogs() != null) {
            getDialogs().showError(title, message, positiveButton, onClickListener, null, null, null, null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_biometric_authentication);
        // fullName must be set before launchBiometricPrompt because it becomes the subtitle;
        // lastName is passed before firstName as the format arguments.
        fullName = String.format(getString(R.string.full_name), lastName, firstName);
        launchBiometricPrompt();
    }

}
