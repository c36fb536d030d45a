package com.ixravio.ion.security.authentication.pin;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import com.android.volley.toolbox.HttpHeaderParser;

import app.security.listeners.pin.PinEntryBiometricUnlockListener;
import app.security.listeners.pin.PinEntryCancelLogoutListener;
import app.security.listeners.pin.PinEntryDialogLogoutListener;
import app.security.listeners.pin.PinEntryEmergencyBypassListener;
import app.security.listeners.pin.PinEntryEnableEditingListener;
import app.security.listeners.pin.PinEntryLogoutListener;
import app.security.listeners.pin.PinEntryReauthListener;
import app.security.listeners.pin.PinEntryRetryReauthListener;
import app.security.listeners.pin.PinEntrySuccessListener;
import app.security.listeners.pin.PinEntryUserLogoutListener;

import com.android.volley.VolleyError;
import com.ixravio.ion.apiclient.pin.PinApiClient;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.IonAuthnCheckpointLogger;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.IonAuthnHelper;
import com.ixravio.ion.security.IonCommonResponseHandler;
import com.ixravio.ion.security.IonFragment;
import com.ixravio.ion.security.IonSessionHelper;
import com.ixravio.ion.security.R;
import com.ixravio.ion.security.SSOAuthnStateTracker;
import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.security.authentication.biometrics.BiometricManager;
import com.ixravio.ion.security.authentication.biometrics.BiometricUtils;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.IonSessionUtils;
import com.ixravio.ion.session.SessionCheckHandler;
import com.ixravio.ion.session.User;
import com.ixravio.ion.util.RequestHelper;
import com.google.common.base.Charsets;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Higher level logic for pin entry screen
 */
public class PinEntryFragment extends IonFragment {

    private static final String TAG = PinEntryFragment.class.getSimpleName();

    /** Time it takes for the background during a textentry event to fade-out. */
    private static final int PIN_BLOCK_ANIMATION_DURATION_MS = 250;

    /** Time to wait before fading out the background on text entry. */
    private static final int PIN_BLOCK_ANIMATION_DELAY_MS = 500;

    /** Pause to show the 'Confirm Pin' in the dialog. */
    private static final int DELAY_FOR_CONFIRM_MS = 750;

    /** HTTP Status code for a multi-status response. */
    private static final int HTTP_MULTI_STATUS = 207;

    /** Tag prefix of the views showing the pin characters. */
    private static final String PIN_ENTRY_PREFIX = "pin_entry_";

    /** Number of characters to enter in pin field. */
    private static final int PIN_ENTRY_LENGTH = 4;

    /** Error returned by PinCreate when PIN is in blacklist. */
    private static final String PIN_BLACKLISTED_ERROR = "PIN_BLACKLISTED";

    /** Flag for while the blocks are animating. No screen updates if in animation */
    private final Boolean[] pinTransitioning = new Boolean[PIN_ENTRY_LENGTH];

    /** Pending runnables that conceal each pin character. */
    private final Runnable[] pinTransitionRunnable = new Runnable[PIN_ENTRY_LENGTH];

    /** Accessor for runnables that clear the current pin text from screen. */
    private Handler handler;

    /** Accessor for layout object containing pin entry related components. */
    public LinearLayout layPinEntryArea;

    /** Accessor for layout object containing pin screen components. */
    private LinearLayout layPinContentArea;

    /** Area that shows the error information */
    public TextView errorDisplayArea;

    /** Accessor for text entry element that has the focus to capture pin input. */
    public EditText txtPinEntry;

    /** Accessor for TextView containing the user's name. */
    public TextView nameDisplayArea;

    /** Accessor for TextView containing the tenant's name. */
    public TextView tenantDisplayArea;

    /** Accessor for button to use biometrics. */
    public Button useBiometricsButton;

    /** Accessor for the array of TextViews used to display the user as they input their pin. */
    public final TextView[] pinNumbers = new TextView[PIN_ENTRY_LENGTH];

    /** First pin entry; while set, further text changes are ignored until the confirm step starts. */
    private String pinBuffer;

    /** Button for the emergency call bypass. */
    private Button emergencyCallButton;

    /** The confirmation pin entered for create or change pin operations. */
    private String pinVerify;

    /** Flag to show change pin message. */
    private boolean showChangePinMessage;

    /** Default FlowType is PinCreate */
    public static PinFlowType flowType = PinFlowType.PinCreate;

    /** Original margin to reset the pin entry block after an error */
    private static final int ORIGINAL_TOP_MARGIN = 108;

    /** Possible PIN use cases */
    public enum PinFlowType {
        PinUnlock,
        PinCreate,
        PinChange
    }

    private final TextWatcher pinWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Logger.d(TAG + ".TextWatcher", String.format(Locale.ENGLISH, "start:%d before:%d count:%d", start, before, count));
            // pinBuffer is non-null only between the first PIN entry in the create flow and the
            // delayed confirm step. The resetPinArea and setText calls in that window must not be
            // treated as user input.
            if(pinBuffer != null) {
                return;
            }

            // Handle the PIN submit if input limit is reached.
            if(start >= (PIN_ENTRY_LENGTH - 1) && count > 0) {
                // This conceals the previous block as soon as the next character arrives, rather
                // than waiting for its timer. For start 0 the index is -1, which
                // concealPinCharacter ignores.
                concealPinCharacter(start - 1);
                addPinCharacter(start, s.subSequence(start, start + count));
                submitPin();
                return;
            }

            // Handle the input or removal of a character.
            if(count > 0) {
                // Any new character hides the error from the previous attempt.
                errorDisplayArea.setVisibility(View.INVISIBLE);
            }

            // A deletion reports fewer new characters than it replaced. For example, backspace on
            // "12" gives start 1, before 1, count 0 and clears block 1. setText("") on a full
            // field gives start 0 and clears only block 0.
            if(count < before) {
                deletePinCharacter(start);
            } else if(count == 1) {
                concealPinCharacter(start - 1);
                addPinCharacter(start, s.subSequence(start, start + count));
            } else {
                // More than one character arrived in a single change
                Logger.d(TAG, "Multiple characters simultaneously entered into pin screen");
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Sets the pin entry mode.  Defaults to {@link PinFlowType#PinCreate}.
     *
     * @param pinFlow The flow type
     */
    public static void setPinFlowType(PinFlowType pinFlow) {
        // flowType is static, so it is shared by every instance and must be set before the
        // screen's setupDialog or onResume runs.
        PinEntryFragment.flowType = pinFlow;
    }

    /**
     * Listener used to handle the pin unlock request.
     */
    @Instrumented
    public final class PinUnlockListener extends CernResponseListenerImpl<CernResponse<String>> {

        private final boolean isPinChange;

        public PinUnlockListener(boolean isPinChange) {
            this.isPinChange = isPinChange;
        }

        private void handlePinChanged() {
            hideAcknowledgmentDialog();
            hideProgressDialog();
            IonAuthnHelper.setLoggedIn(false);
            errorDisplayArea.setVisibility(View.INVISIBLE);
            // After the current PIN is validated, the change flow continues as a create flow.
            // pinVerify is cleared so the next entry is the first of two, and showChangePinMessage
            // selects the change-specific titles and messages.
            flowType = PinFlowType.PinCreate;
            setupDialog();
            // This must follow setupDialog, which would otherwise leave the PinCreate header as
            // the title.
            setTitle(R.string.pin_change_activity_title);
            pinVerify = null;
            showChangePinMessage = true;
        }

        private void handleUnlock(boolean isDurationPinTimedOut) {
            if(isDurationPinTimedOut) {
                handleDurationPINTimedOut();
            } else {
                IonAuthnHelper.setLoggedIn(false);
                IonActivity activity = getIonActivity();
                // The success event is logged, and the activity finished, only while the fragment
                // is attached. Too-many-attempts is also reset for biometrics.
                if (activity != null) {
                    IonAuthnCheckpointLogger.logEvent(activity, "PIN_UNLOCK_SUCCESSFUL");
                    BiometricUtils.setTooManyAttempts(false);
                    // Requests refused with 423 while locked are sent again, as after a login.
                    if (IonCommonResponseHandler.reauthenticating) {
                        IonCommonResponseHandler.handleUnauthorizedLoginResult(activity, true);
                    }
                    activity.finish();
                }
            }
        }

        private void handleResponseOrNoContent(boolean isDurationPinTimedOut) {
            if(isPinChange) {
                handlePinChanged();
            } else {
                handleUnlock(isDurationPinTimedOut);
            }
        }

        @Override
        public void onResponse(CernResponse<String> response) {
            // A 207 response is treated as the PIN duration having timed out. The user then gets
            // the reauthentication dialog instead of finishing the activity.
            handleResponseOrNoContent(response.statusCode == HTTP_MULTI_STATUS);
        }

        @Override
        public void onNoContent(CernResponse<String> response) {
            // A no-content response counts as a success without a timeout.
            handleResponseOrNoContent(false);
        }

        /**
         * Handles error responses.
         *
         * @param error The encapsulated error
         */
        @Override
        public void onErrorResponse(VolleyError error) {
            IonActivity activity = getIonActivity();

            // Communication errors only clear the entry. They are not logged as a failed unlock
            // and show no error text.
            if(RequestHelper.isCommunicationError(error)) {
                if(activity != null) {
                    IonAuthnCheckpointLogger.logEvent(activity, "PIN_REQUEST_FAILED");
                }

                resetUI();
                return;
            }

            if(error.networkResponse != null) {
                // A 401 marks the maximum attempts as exceeded in the session and starts
                // reauthentication. The PIN screen is not reset.
                if(error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    Logger.d(TAG, "The pin unlock transaction returned a 401");
                    IonAuthnSessionUtils.persistHasExceededMaxAttempts(getActivity(), true);
                    IonAuthnSessionUtils.setAuthnResponse(getActivity(), IonAuthnSessionUtils.getAuthnResponse());
                    AuthenticationManager.Factory.get().startReauthentication(activity, null);
                    return;
                } else if(error.networkResponse.statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    // Only a 404 body whose "error" field says PIN_ATTEMPTS_EXCEEDED counts as too
                    // many attempts. Any other body with an "error" field is only logged. A body
                    // without one, a body that is not a JSON object, or an empty body, falls
                    // through to the generic failure below.
                    if (error.networkResponse.data.length > 0) {
                        String errorResponseData = new String(error.networkResponse.data);
                        Logger.d(TAG, String.format("The pin unlock transaction returned: %s", errorResponseData));

                        JsonObject jsonError = null;
                        try {
                            jsonError = GsonInstrumentation.fromJson(new Gson(),errorResponseData, JsonObject.class);
                        } catch (final JsonParseException e) {
                            // Not a JSON object; treated as an unrecognized body below.
                        }
                        if (jsonError != null && jsonError.has("error")) {
                            if ("PIN_ATTEMPTS_EXCEEDED".equals(jsonError.get("error").getAsString())) {
                                handleTooManyFailedPinAttempts();
                            } else {
                                Logger.w(TAG, String.format("Unexpected error message: %s", errorResponseData));
                            }

                            return;
                        }

                        Logger.d(TAG, "Pin Unlock transaction returned unrecognized response body");
                    }
                } else if(error.networkResponse.statusCode == 429) {
                    // Rate limiting for too many incorrect pin attempts
                    Logger.d(TAG, "The pin unlock transaction returned a 429");
                    handleTooManyFailedPinAttempts();
                    return;
                }
            }

            // This is reached for any other status, a null networkResponse, or an unrecognised 404
            // body. It shows the incorrect-PIN state and resets entry.
            if(activity != null) {
                IonAuthnCheckpointLogger.logEvent(activity, "PIN_UNLOCK_FAILED");
            }

            // The error area must be made visible before setupDialog, because setupDialog picks
            // the top padding from the error area's visibility when a button is shown.
            showPinIncorrectScreen();
            setupDialog();
        }

        @Override
        public void onRequestFinished() {
            hideAcknowledgmentDialog();
            hideProgressDialog();
        }
    }

    /**
     * Listener for successful creation of pin.
     *
     * NOTE: The responses or no content is only related to the response of the pin create.
     */
    private final CernResponseListenerImpl<CernResponse<String>> pinCreateListener = new CernResponseListenerImpl<CernResponse<String>>() {

        private void handleResponseOrNoContent() {
            // The change-PIN wording is used when this create step follows a validated PIN change.
            String message = showChangePinMessage ? getString(R.string.pin_success_change_message) : getString(R.string.pin_success_message);
            String title = showChangePinMessage ? getString(R.string.pin_changed_title) : getString(R.string.pin_created_title);

            showError(title, message, getString(R.string.pin_done_button), new PinEntrySuccessListener(PinEntryFragment.this), null, null, null, null);
        }

        @Override
        public void onResponse(CernResponse<String> response) {
            handleResponseOrNoContent();
        }

        @Override
        public void onNoContent(CernResponse<String> response) {
            handleResponseOrNoContent();
        }

        @Override
        public void onRequestFinished() {
            hideAcknowledgmentDialog();
            hideProgressDialog();
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            if(RequestHelper.isCommunicationError(error)) {
                resetUI();
                return;
            } else if(error.networkResponse != null && error.networkResponse.statusCode == 422) {
                try {
                    JSONObject errorBody = new JSONObject(new String(error.networkResponse.data, Charsets.UTF_8));
                    final String errorText = errorBody.getString("error");

                    // Check for Weak or common PIN
                    if (errorText.equals(PIN_BLACKLISTED_ERROR)) {
                        final String title = getString(R.string.pin_obvious_pin_title);
                        final String message = getString(R.string.pin_obvious_pin_message);
                        final String continueText = getString(R.string.pin_obvious_pin_continue_button);
                        final DialogInterface.OnClickListener listener = new PinEntryEnableEditingListener(PinEntryFragment.this);

                        showError(title, message, continueText, listener, null, null, null, null);
                    }
                } catch (final JSONException e) {
                    try {
                        Logger.e(TAG + ".PinCreateErrorListener", "Error response did not parse correctly.  data:" + new String(error.networkResponse.data,
                                HttpHeaderParser.parseCharset(error.networkResponse.headers)));
                    } catch (final UnsupportedEncodingException eUnsupportedCharset) {
                        Logger.e(TAG + ".PinCreateErrorListener", "Could not support the charset specified in the response header");
                    }

                    // Unparseable error bodies are reported as a communication error
                    if (getDialogs() != null) {
                        // Dismissing the communication error clears the entry through
                        // cancelListener.
                        getDialogs().showCommunicationError(cancelListener, null);
                    }
                }
            }

            // Reset back to initial state
            setTitle(R.string.pin_unlock_activity_title);
            resetPinArea();
            pinVerify = null;
        }
    };

    private final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            resetUI();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pin_entry, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The handler holds the delayed conceal runnables and the create-confirm runnable.
        // Removing them stops them from touching views after detach. It stays null until
        // setupDialog runs with a user present.
        if(handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
    }

    /**
     * Get the views from the layout that will be used for displaying information
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        layPinContentArea = view.findViewById(R.id.pin_content_layout);
        layPinEntryArea = view.findViewById(R.id.pin_entry_area);
        txtPinEntry = view.findViewById(R.id.pin_entry_field);
        nameDisplayArea = view.findViewById(R.id.pin_name_display);
        tenantDisplayArea = view.findViewById(R.id.pin_tenant_display);
        emergencyCallButton = view.findViewById(R.id.emergency_call_pin_button);
        useBiometricsButton = view.findViewById(R.id.use_biometrics_button);
        errorDisplayArea = view.findViewById(R.id.pin_error_message_area);
        errorDisplayArea.setVisibility(View.INVISIBLE);


        // In landscape the top margin is removed to save height. In portrait the fixed 108 px
        // margin is applied again.
        if(getIonActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layPinEntryArea.getLayoutParams();
            params.setMargins(params.leftMargin, 0, params.rightMargin, params.bottomMargin);
            layPinEntryArea.setLayoutParams(params);
        } else {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layPinEntryArea.getLayoutParams();
            params.setMargins(params.leftMargin, ORIGINAL_TOP_MARGIN, params.rightMargin, params.bottomMargin);
            layPinEntryArea.setLayoutParams(params);
        }

        emergencyCallButton.setOnClickListener(new PinEntryEmergencyBypassListener(this));
        setBiometricsOnClickListener(BiometricManager.Factory.get(), getActivity());
    }

    /**
     * Set on click listener after the biometrics manager object is retrieved, and will allow
     * for proper testing of the biometric button functionality.
     *
     * @param biometricManager the biometric manager object, to get the dialog
     */
    public void setBiometricsOnClickListener(BiometricManager biometricManager, Activity activity) {
        // The button is null before onViewCreated, and then no listener is set.
        if (useBiometricsButton != null) {
            useBiometricsButton.setOnClickListener(new PinEntryBiometricUnlockListener(this, biometricManager,
                    activity));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restore the pin blocks for any text already entered.
        if(txtPinEntry != null) {
            // Blocks are redrawn for any characters already in the field when the fragment
            // resumes.
            for(int i = 0; i < txtPinEntry.length(); i += 1) {
                addPinCharacter(i, txtPinEntry.getText().subSequence(i,i+1));
            }
        }

        // When the user is gone or login is required, the logging-out token is cleared and the PIN
        // screen closes without prompting.
        if(IonAuthnSessionUtils.getUser() == null
                || IonAuthnApplication.getInstance().getAuthnState() == AuthnState.LOGIN_REQUIRED) {
            Logger.w(TAG, "onResume() encountered a null user in session or state has changed to logged out");
            IonSessionUtils.setLoggingOutToken(null);
            getIonActivity().finish();
        } else if(flowType == PinEntryFragment.PinFlowType.PinChange) {
            showProgressDialog();
            // Check the session to learn whether the user still has a pin.
            IonSessionHelper.checkSession((IonActivity)getActivity(), new SessionCheckHandler() {

                @Override
                public void onSuccess(Status status) {
                    SSOAuthnStateTracker.synchCompleted();
                    if (!IonAuthnSessionUtils.getUser().hasPin()) {
                        // No pin on the server anymore, switch to the create flow
                        PinEntryFragment.setPinFlowType(PinEntryFragment.PinFlowType.PinCreate);

                        FragmentActivity activity = getActivity();
                        if(activity != null) {
                            // Restart the pin screen in the create flow
                            Intent intent = new Intent(activity, PinEntryActivity.class);
                            startActivity(intent);
                            // Terminate current pin change activity
                            getActivity().finish();
                        }
                    }

                    hideProgressDialog();
                }

                @Override
                public boolean onFailure() {
                    hideProgressDialog();
                    return false;
                }
            });
        }
    }

    /**
     * Submit the pin to the server based upon how the pin screen is being used.
     */
    private void submitPin() {

        IonAuthnCheckpointLogger.logEvent(getActivity(), "PIN_ENTERED");

        switch (flowType) {
            case PinChange:
                submitPinChange();
                break;

            case PinCreate:
                submitPinCreate();
                break;

            case PinUnlock:
                submitPinUnlock();
                break;

            default:
                break;
        }
    }

    private void submitPinChange() {
        showProgressDialog();

        // Validate the current pin
        if(PinApiClient.validatePin(txtPinEntry.getText().toString(), new PinUnlockListener(true), PinEntryFragment.this) == null) {
            final IonActivity activity = getIonActivity();
            activity.getDialogs().showServerErrorWithLogoutOption(new PinEntryLogoutListener(activity), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    submitPinChange();
                }
            });
        }
    }

    private void submitPinCreate() {
        // The create flow has two steps. When pinVerify is null this is the first entry. Otherwise
        // the entry is compared with pinVerify, and a match sends pinVerify to the server.
        if(pinVerify == null) {
            // First pin entry, confirm that it is validated
            pinVerify = pinBuffer = txtPinEntry.getText().toString();

            // Add a little delay so the user gets a sense that the pin was entered.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // pinBuffer is cleared before resetPinArea. Clearing it after would let the
                    // watcher process the reset as input.
                    pinBuffer = null;
                    resetPinArea();

                    if(showChangePinMessage) {
                        setTitle(R.string.pin_confirm_change_pin);
                    } else {
                        setTitle(R.string.pin_confirm_pin);
                    }

                    enableEditing();
                }
            }, DELAY_FOR_CONFIRM_MS);

        } else if(!pinVerify.equals(txtPinEntry.getText().toString())) {
            // A mismatch clears pinVerify, so the user must enter both PINs again.
            showPinIncorrectScreen();
            setupDialog();
            // The text is set after setupDialog, which does not touch the error text, so the
            // mismatch message replaces the default one.
            errorDisplayArea.setText(getString(R.string.pin_does_not_match));
            pinVerify = null;
        } else {

            // Previous pins match, create the pin
            showProgressDialog();
            PinApiClient.createPin(pinVerify, pinCreateListener, PinEntryFragment.this);
        }
    }

    private void submitPinUnlock() {
        IonAuthnCheckpointLogger.logEvent(getActivity(), "UNLOCK_SESSION_WITH_PIN");
        showProgressDialog();

        // Make the unlock attempt
        if(PinApiClient.unlockWithPin(txtPinEntry.getText().toString(), new PinUnlockListener(false), PinEntryFragment.this) == null) {
            final IonActivity activity = getIonActivity();
            activity.getDialogs().showServerErrorWithLogoutOption(new PinEntryDialogLogoutListener(activity), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    submitPinUnlock();
                }
            });
        }
    }

    /**
     * Handle showing dialog when the user has exceeded the duration time
     */
    private void handleDurationPINTimedOut() {
        // The progress dialog is hidden first so the reauthentication dialog is not covered.
        Logger.d(TAG, "handleDuratonPINTimedOut()");
        hideProgressDialog();

        showError(getString(R.string.pin_duration_exceeded_title),
                getString(R.string.pin_duration_exceeded),
                getString(R.string.pin_obvious_pin_continue_button),
                new PinEntryReauthListener(PinEntryFragment.this),
                null, null, null, null);
    }

    /**
     * Handle showing the PIN error dialog when the user has exceeded the maximum number of tries.
     */
    private void handleTooManyFailedPinAttempts() {
        Logger.d(TAG, "handleTooManyFailedPinAttempts()");
        showError(getString(R.string.pin_too_many_attempts_title),
                getString(R.string.pin_maximum_attempts_exceeded),
                getString(R.string.pin_obvious_pin_continue_button),
                new PinEntryRetryReauthListener(PinEntryFragment.this),
                null, null, null, null);
    }

    private void hideProgressDialog() {
        if(getDialogs() != null) {
            getDialogs().hideProgressDialog();
        }
    }

    private void hideAcknowledgmentDialog() {
        if(getDialogs() != null) {
            getDialogs().hideAcknowledgment();
        }
    }

    /**
     * Show the error message area.
     */
    private void showPinIncorrectScreen() {
        errorDisplayArea.setVisibility(View.VISIBLE);
    }

    /**
     * Reset the state of the UI after a failed attempt.
     */
    private void resetUI() {
        errorDisplayArea.setVisibility(View.INVISIBLE);
        setupDialog();
        resetPinArea();
    }

    /**
     * Reset the pinned text fields back to empty.
     */
    private void resetPinArea() {
        // This needs pinNumbers to have been filled by setupDialog. Clearing the field also fires
        // the text watcher, which deletes block 0 again unless pinBuffer is set.
        for(int i = 0; i < PIN_ENTRY_LENGTH; i += 1) {
            deletePinCharacter(i);
        }
        txtPinEntry.setText("");
    }

    private void showProgressDialog() {
        if(getDialogs() != null) {
            getDialogs().showProgressDialog();
        }
    }

    public void showLogoutDialog() {
        final DialogInterface.OnClickListener logoutListener = new PinEntryUserLogoutListener(PinEntryFragment.this);
        final DialogInterface.OnClickListener cancelListener = new PinEntryCancelLogoutListener(PinEntryFragment.this);

        final String title = getString(R.string.login_screen_logout_dialog_title);
        final User user = IonAuthnSessionUtils.getUser();

        // With no user there is no name to show, so logout happens at once without a dialog.
        if (user == null) {
            AuthenticationManager.Factory.get().userInitiatedLogout(getIonActivity());
            return;
        }

        final String message = getString(R.string.login_screen_logout_dialog_message_format, user.getUsername());
        final String cancelText = getString(android.R.string.cancel);
        final String logoutText = getString(R.string.logout);

        // The first button is left empty. Cancel goes in the second slot and logout in the third.
        showError(title, message, null, null, cancelText, cancelListener, logoutText, logoutListener);
    }

    private void showError(final String title, final String message,
                           final String firstButtonText, final DialogInterface.OnClickListener listener,
                           final String secondButtonText, final DialogInterface.OnClickListener secondListener,
                           final String thirdButtonText, final DialogInterface.OnClickListener thirdListener) {
        // Without a dialogs object nothing is shown, so the user gets no prompt.
        if(getDialogs() != null) {
            getDialogs().showError(title, message, firstButtonText, listener, secondButtonText, secondListener,
                    thirdButtonText, thirdListener);
        }
    }

    /**
     * Set the title of the action bar
     * @param titleId string resource of the title
     */
    private void setTitle(int titleId) {
        if(getIonActivity() != null) {
            if(getIonActivity().getSupportActionBar() != null) {
                getIonActivity().getSupportActionBar().setTitle(titleId);
            }
        }
    }

    /**
     * Enables the text entry field and selects it.  Generated MotionEvents for DOWN and UP
     * are used to get the editing field to select and bring up the keyboard.
     */
    public void enableEditing() {
        Logger.d(TAG, "enableEditing()");
        txtPinEntry.setEnabled(true);
        txtPinEntry.setFocusable(true);
        txtPinEntry.setFocusableInTouchMode(true);
        txtPinEntry.requestFocus();

        // Simulate a tap so the field takes focus and shows the keyboard
        txtPinEntry.postDelayed(new Runnable() {

            @Override
            public void run() {
                try {
                    // The delayed tap is skipped if the fragment is detached, the window lacks
                    // focus, or the field has been made non-focusable since the tap was posted.
                    if(getActivity() == null || !getActivity().hasWindowFocus() || !txtPinEntry.isFocusable()) {
                        return;
                    }

                    // Create the event:
                    final MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(),
                            SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0.0f, 0.0f, 0);

                    // Dispatch it:
                    txtPinEntry.dispatchTouchEvent(event);

                    // Recycle the MotionEvent back onto the pool
                    event.recycle();

                    final MotionEvent upEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                            MotionEvent.ACTION_UP, 0.0f, 0.0f, 0);

                    txtPinEntry.dispatchTouchEvent(upEvent);
                    upEvent.recycle();
                } catch(final Exception e) {
                    Logger.i(TAG, e.getMessage());
                }
            }
        }, 100);
    }

    /**
     * Prepares the dialog to allow the user to interact with the UI
     */
    public void setupDialog() {
        Logger.d(TAG, "setupDialog()");

        // setupDialog runs many times. Removing the watcher first keeps it registered only once,
        // so one keystroke is not handled twice.
        txtPinEntry.removeTextChangedListener(pinWatcher);
        txtPinEntry.addTextChangedListener(pinWatcher);

        final User user = IonAuthnSessionUtils.getUser();
        Activity activity = getActivity();

        if (activity != null && isAdded() && user != null) {
            // Update display labels
            nameDisplayArea.setText(getString(R.string.pin_name_display_format, user.getFirstName(), user.getLastName()));
            tenantDisplayArea.setText(IonAuthnSessionUtils.getTenant().tenantDisplay);

            // Handler for the delayed conceal runnables. It is made once, so a later setupDialog
            // and onDetach still remove the runnables queued on it.
            if(handler == null) {
                handler = new Handler();
            }

            for(int i = 0; i < PIN_ENTRY_LENGTH; i += 1) {
                // Retrieve the number object
                pinNumbers[i] = layPinEntryArea.findViewWithTag(PIN_ENTRY_PREFIX + i);
                // This is cleared before deletePinCharacter so every block can be concealed again
                // once it is refilled.
                pinTransitioning[i] = false;
                deletePinCharacter(i);
                unregisterDelayedConcealRunnable(i);
            }
            // Reset pin entry
            txtPinEntry.setText("");

            layPinEntryArea.setOnClickListener(v -> {
                Logger.d(TAG + ".onClickListener", "onClick");
                enableEditing();
            });

            switch(flowType) {
                case PinCreate:
                    setTitle(R.string.pin_setup_create_pin_header);
                    break;
                case PinChange:
                    setTitle(R.string.pin_enter_current_pin);
                    break;
                case PinUnlock:
                    // There is deliberately no break here, so PinUnlock falls through to default
                    // and also gets the unlock title and the optional emergency call button; only
                    // the unlock flow can show the biometrics button.
                    if (showUseBiometricsButton(activity)) {
                        useBiometricsButton.setVisibility(View.VISIBLE);
                    }

                default:
                    setTitle(R.string.pin_unlock_activity_title);
                    if (IonAuthnHelper.isUnlockEmergencyBypassEnabled(activity)) {
                        emergencyCallButton.setVisibility(View.VISIBLE);
                    }
                    break;
            }

            // The top padding depends on whether the emergency or biometrics button and the error
            // area are visible. This is why callers show the error area before calling
            // setupDialog.
            if(emergencyCallButton.getVisibility() == View.VISIBLE || useBiometricsButton.getVisibility() == View.VISIBLE) {

                float padding;
                if(errorDisplayArea.getVisibility() == View.VISIBLE) {
                    padding = IonApplication.getInstance().getResources().getDimension(R.dimen.pin_error_padding_btn_visible);
                } else {
                    padding = IonApplication.getInstance().getResources().getDimension(R.dimen.pin_normal_padding_btn_visible);
                }

                changeTopPadding(layPinContentArea, (int) padding);
            } else {
                changeTopPadding(layPinContentArea, (int) IonApplication.getInstance().getResources().getDimension(R.dimen.pin_padding_btn_invisible));
            }

            enableEditing();
        } else if (activity != null) {
            // With no user, or with the fragment not added, the screen cannot be shown, so the
            // activity is closed.
            activity.finish();
        }

    }

    private static void changeTopPadding(View view, int paddingPx) {
        view.setPadding(
                view.getPaddingLeft(), paddingPx, view.getPaddingRight(), view.getPaddingBottom()
        );
    }

    /**
     *
     * @param activity the activity that called on this before biometrics was enabled
     * @return true if the biometrics unlock button should be visible, false otherwise
     */
    public boolean showUseBiometricsButton(Activity activity) {
        return BiometricUtils.canShowBiometricUnlock(activity);
    }

    /**
     * Visually add the character to the pin entry area. Changes the background of the
     * TextView to the filled block image.
     *
     * @param index The index of the character in the pin entry area
     * @param character Value of the character
     */
    private void addPinCharacter(int index, CharSequence character) {
        pinNumbers[index].setText(character);

        // Assume view has a TransitionDrawable assigned to it
        final TransitionDrawable transitionDrawable = (TransitionDrawable)IonApplication.getInstance().getResources().getDrawable(R.drawable.pin_blank_block_transition, null);
        pinNumbers[index].setBackground(transitionDrawable);
        registerDelayedConcealRunnable(index);
    }

    /**
     * Visually remove the character entry and display as blank at the given index.
     *
     * @param index The index of the character in the pin entry area
     */
    private void deletePinCharacter(int index) {
        pinNumbers[index].setText("");
        pinNumbers[index].setBackground(IonApplication.getInstance().getResources().getDrawable(R.drawable.pin_layout_dash, null));
        // Clearing the flag lets a later character in this slot run its conceal transition again.
        pinTransitioning[index] = false;
        unregisterDelayedConcealRunnable(index);
    }

    /**
     * Schedule a runnable to conceal the pin character after a short delay.
     *
     * @param index The index of the character in the pin entry area
     */
    private void registerDelayedConcealRunnable(final int index) {
        // The runnable captures the index, so each block hides itself 500 ms after entry unless it
        // is concealed or deleted first.
        pinTransitionRunnable[index] = () -> concealPinCharacter(index);

        handler.postDelayed(pinTransitionRunnable[index], PIN_BLOCK_ANIMATION_DELAY_MS);
    }

    /**
     * Unregister the runnable for concealing the pin character.
     *
     * @param index The index of the character in the pin entry area
     */
    private void unregisterDelayedConcealRunnable(int index) {
        if(pinTransitionRunnable[index] != null) {
            handler.removeCallbacks(pinTransitionRunnable[index]);
            pinTransitionRunnable[index] = null;
        }
    }

    /**
     * Conceal the character at the given index by starting the animation on the background
     * color changer.
     *
     * @param index The index of the character in the pin entry area
     */
    private void concealPinCharacter(int index) {
        if(getActivity() == null) {
            return;
        }
        // Index -1 is skipped, which happens when the first character arrives. A block that is
        // already transitioning is not restarted.
        if(index >= 0 && !pinTransitioning[index] && !getActivity().isFinishing()) {
            if(pinNumbers[index].getBackground() instanceof TransitionDrawable) {
                pinTransitioning[index] = true;
                pinNumbers[index].setText("");
                ((TransitionDrawable) pinNumbers[index].getBackground()).startTransition(PIN_BLOCK_ANIMATION_DURATION_MS);
                // This drops any pending timer once the block has been concealed early, so the
                // runnable cannot fire for a later character in this slot.
                unregisterDelayedConcealRunnable(index);
            }
        }
    }
}
