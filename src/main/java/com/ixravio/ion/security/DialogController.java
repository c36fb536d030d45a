package com.ixravio.ion.security;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IntDef;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import com.android.volley.VolleyError;
import com.ixravio.ion.app.AppUtils;
import com.ixravio.ion.dialog.IonDialog;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.Checkpoint;
import com.ixravio.ion.operations.CheckpointLogger;
import com.ixravio.ion.util.NullCheckUtils;
import com.ixravio.ion.util.RequestHelper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Helper class to show dialogs using an assigned IonActivity context. The context should be the
 * current/active IonActivity, never the application context.
 */
public class DialogController {
    /**
     * Placeholder used when the activity is gone. It is not null, so showError still sets the
     * title and buttons it is passed for, only without text.
     */
    private static final String DEFAULT_BLANK = "";
    private static final String TAG = DialogController.class.getSimpleName();
    /**
     * Shared by every DialogController, and all access synchronizes on the set itself. HashSet
     * ignores a listener already present, so adding it twice notifies it once and a single remove
     * unregisters it.
     */
    private static final HashSet<OnDialogListener> globalDialogListeners = new HashSet<>();

    /**
     * Passed as a string resource id to showConfirmationDialog to leave that button out.
     * nullOrString turns it into null.
     */
    public static final int NO_BUTTON = -1;
    /**
     * Milliseconds between the immediate and the delayed acknowledgment toast.
     */
    private static final int SHORT_DELAY = 2000;

    public static final int DIALOG_TYPE_ERROR = 0;
    public static final int DIALOG_TYPE_PROGRESS = 1;
    public static final int DIALOG_TYPE_FULLSCREEN = 2;
    public static final int DIALOG_TYPE_CONFIRMATION = 3;

    /**
     * Source retention means only lint checks the arguments; nothing is checked at runtime.
     */
    @IntDef({ DIALOG_TYPE_ERROR, DIALOG_TYPE_PROGRESS, DIALOG_TYPE_FULLSCREEN, DIALOG_TYPE_CONFIRMATION })
    @Retention(RetentionPolicy.SOURCE)
    public @interface DialogType {}

    private final ArrayList<AlertDialog> errorDialogs = new ArrayList<>();
    /**
     * Held weakly so the controller does not keep the activity alive. get() may return null on any
     * call, which is why the show methods check it and fall back to DEFAULT_BLANK texts.
     */
    public final WeakReference<IonActivity> ionActivityWeakReference;

    public Toast delayedToast;
    public AlertDialog cancelRetryDialog;

    public AppCompatDialog fullScreenDialog;
    public AppCompatDialog progressDialog;
    private CountDownTimer timer;
    public Toast toast;
    /**
     * Static, so the one-second throttle in showNotConnectedToast covers all activities and
     * controllers.
     */
    private static long lastNotConnectedToastTime;

    /**
     * @param ionActivity context for showing dialogs
     */
    public DialogController(IonActivity ionActivity) {
        ionActivityWeakReference = new WeakReference<>(ionActivity);
    }

    public static void addGlobalDialogListener(OnDialogListener listener) {
        synchronized (globalDialogListeners) {
            globalDialogListeners.add(listener);
        }
    }

    /**
     * Null and already hidden dialogs are skipped. A dismiss that throws IllegalArgumentException,
     * as happens when the dialog's window is no longer attached, is logged instead of propagated.
     */
    private static void ensureDismissed(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                Logger.e(TAG, "Exception thrown when dismissing dialog", e);
            }
        }
    }

    private static String getDialogCheckpointName(@DialogType int dialogType, boolean show) {
        switch (dialogType) {
            case DIALOG_TYPE_ERROR:
                return new StringBuilder("ALERT_VIEW").append(show ? "_SHOW" : "_DISMISS")
                        .toString();
            case DIALOG_TYPE_PROGRESS:
                return new StringBuilder("PROGRESS_DIALOG").append(show ? "_SHOW" : "_DISMISS")
                        .toString();
            case DIALOG_TYPE_FULLSCREEN:
                return new StringBuilder("FULLSCREEN_DIALOG").append(show ? "_SHOW" : "_DISMISS")
                        .toString();
            case DIALOG_TYPE_CONFIRMATION:
                return new StringBuilder("CONFIRMATION_DIALOG").append(show ? "_SHOW" : "_DISMISS")
                        .toString();
            default:
                return new StringBuilder("DIALOG").append(show ? "_SHOW" : "_DISMISS")
                        .toString();
        }
    }

    /**
     * Shows the dialog as its last step. Anything that must be in place for the first show, such
     * as show and dismiss listeners, has to be set before calling this. A setContentView made
     * afterwards applies to a dialog already on screen. Color 0 is fully transparent, so only the
     * content view is visible. Neither back nor an outside touch can close the dialog, so only
     * code can.
     */
    private static void makeModal(Dialog dialog) {
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0));
            window.setWindowAnimations(R.style.DialogNoAnimation);
        }

        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        showSafely(dialog);
    }

    /**
     * Returns null both for NO_BUTTON and when the activity is gone. Either way the caller adds no
     * button.
     */
    private String nullOrString(int stringResourceId) {
        if (stringResourceId == NO_BUTTON) {
            return null;
        } else if (ionActivityWeakReference.get() != null) {
            return ionActivityWeakReference.get().getString(stringResourceId);
        }
        return null;
    }

    /**
     * Logs the dismiss checkpoint, then calls every global listener while holding the set's lock.
     * A listener must not add or remove global listeners from inside its callback: the lock is
     * reentrant, so the set would change during the loop and iteration would throw
     * ConcurrentModificationException.
     */
    private static void onDismissGlobalListener(@DialogType int dialogType, DialogInterface dialog) {
        CheckpointLogger.logEvent(IonApplication.getInstance(),
                getDialogCheckpointName(dialogType, false));
        synchronized (globalDialogListeners) {
            for (OnDialogListener listener : globalDialogListeners) {
                listener.onDismiss(dialogType, dialog);
            }
        }
    }

    /**
     * Show counterpart of onDismissGlobalListener. The same lock applies, and so does the rule
     * against changing the listener set from inside a callback.
     */
    private static void onShowGlobalListener(@DialogType int dialogType, DialogInterface dialog) {
        CheckpointLogger
                .logEvent(IonApplication.getInstance(), getDialogCheckpointName(dialogType, true));
        synchronized (globalDialogListeners) {
            for (OnDialogListener listener : globalDialogListeners) {
                listener.onShow(dialogType, dialog);
            }
        }
    }

    public static void removeGlobalDialogListener(OnDialogListener listener) {
        synchronized (globalDialogListeners) {
            globalDialogListeners.remove(listener);
        }
    }

    /**
     * Dismisses the previously tracked cancel/retry dialog and records the new one. Callers pass a
     * dialog that showError has already shown. Any old one still tracked is therefore dismissed
     * only after the new one is up.
     */
    private AlertDialog resetCancelRetryDialog(AlertDialog dialog) {
        // reset cancel/retry dialog
        if (cancelRetryDialog != null) {
            cancelRetryDialog.dismiss();
        }
        cancelRetryDialog = dialog;
        return dialog;
    }

    /**
     * The throttle spans every activity because lastNotConnectedToastTime is static. After a toast
     * at t=5000 ms, calls are skipped until after t=6000 ms. A call at exactly t=6000 is still
     * skipped because the test is strictly greater than 1000. A stored value of 0 means no toast
     * has been shown yet.
     */
    public static void showNotConnectedToast(IonActivity ionActivity) {
        if ((ionActivity != null) && (!ionActivity.isFinishing())) {
            // Time check on showing toast
            if ((lastNotConnectedToastTime == 0)
                    || (System.currentTimeMillis() - lastNotConnectedToastTime) > 1000) {
                lastNotConnectedToastTime = System.currentTimeMillis();
                LayoutInflater inflater = ionActivity.getLayoutInflater();

                View layout = inflater.inflate(R.layout.not_connected_toast,
                        (ViewGroup) ionActivity.findViewById(R.id.toast_layout_not_connected));
                TextView textView = layout.findViewById(R.id.textNotConnected);
                textView.setText(ionActivity.getString(R.string.server_error_not_connected));

                Toast toast = new Toast(ionActivity);
                toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.BOTTOM, 0, 0);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setView(layout);
                toast.show();
            }
        }
    }

    /**
     * BadTokenException, thrown when the activity's window token is no longer valid, and
     * IllegalArgumentException are logged and swallowed. The dialog stays unshown, and callers
     * still return it.
     */
    private static void showSafely(Dialog dialog) {
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException | IllegalArgumentException e) {
            Logger.e(TAG, "Exception thrown when showing dialog", e);
        }
    }

    /**
     * Removes any current acknowledgement, progress, or error dialogs.
     */
    public void cleanup() {
        hideProgressDialog();
        hideAcknowledgment();
        hideCancelRetryDialog();
        hideErrorDialogs();
        // Hide any fullscreen dialogs
        hideFullScreenDialog();
    }

    /**
     * Closes any shown toast or acknowledgement popup.
     */
    public void hideAcknowledgment() {
        // Cancelling the timer stops a pending delayed toast before it appears. The timer field
        // itself is left set.
        if (timer != null) {
            timer.cancel();
        }

        if (toast != null) {
            toast.cancel();
            toast = null;
        }

        if (delayedToast != null) {
            delayedToast.cancel();
            delayedToast = null;
        }
    }

    /**
     * Closes the cancel/retry dialog.
     */
    public void hideCancelRetryDialog() {
        if (cancelRetryDialog != null) {
            cancelRetryDialog.dismiss();
            cancelRetryDialog = null;
        }
    }

    /**
     * Closes any error dialog that has been showed.
     */
    public void hideErrorDialogs() {
        // Each dismiss also triggers the dismiss listener set in showError, which removes its
        // dialog from this same list. clear() empties the list whether or not those removals have
        // run yet.
        synchronized (errorDialogs) {
            if (!errorDialogs.isEmpty()) {
                for (AlertDialog alertDialog : errorDialogs) {
                    alertDialog.dismiss();
                }
                errorDialogs.clear();
            }
        }
    }

    /**
     * Hides the full screen dialog, if one is being shown.
     */
    public void hideFullScreenDialog() {
        // ensureDismissed tolerates null and already hidden dialogs, and the field is cleared in
        // every case.
        ensureDismissed(fullScreenDialog);
        fullScreenDialog = null;
    }

    /**
     * Closes the progress dialog if one is showing.
     */
    public void hideProgressDialog() {
        // The same class-level lock as showProgressDialog, shared by all controllers.
        synchronized (DialogController.class) {
            ensureDismissed(progressDialog);
            progressDialog = null;
        }
    }

    /**
     * Returns if the progress dialog is currently being displayed.
     */
    public boolean isProgressDialogShowing() {
        // Returns false when no progress dialog exists.
        return (progressDialog != null) && progressDialog.isShowing();
    }

    /**
     * Shows an acknowledgment notification with the given messages.
     *
     * @param delayedMessage the message to be shown after a delay.
     * @param immediateMessage the message that will be shown immediately.
     */
    @SuppressLint("ShowToast")
    public void showAcknowledgment(final String immediateMessage, final String delayedMessage) {
        // Clears earlier toasts and cancels any pending delayed toast first. A delayed message
        // from an earlier call therefore cannot appear after this call's messages.
        hideAcknowledgment();
        IonActivity activity = ionActivityWeakReference.get();
        if ((activity != null) && (!activity.isFinishing())) {
            // Immediate only gives one long toast. With both messages, a short immediate toast
            // shows now and the delayed toast 2000 ms later. Delayed only shows just the delayed
            // toast after 2000 ms. If both are null, nothing shows, though earlier toasts were
            // still cleared. With no activity, or a finishing one, only the clearing happens.
            if ((delayedMessage == null) && (immediateMessage != null)) {
                toast = Toast.makeText(activity, immediateMessage, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP, 0, 0);
                toast.show();
                return;
            }
            if (immediateMessage != null) {
                toast = Toast.makeText(activity, immediateMessage, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP, 0, 0);
                toast.show();
            }
            if (delayedMessage == null) {
                return;
            }
            delayedToast = Toast.makeText(activity, delayedMessage, Toast.LENGTH_SHORT);
            delayedToast.setGravity(Gravity.TOP, 0, 0);
            // Duration and interval are both SHORT_DELAY, so the timer acts as a single 2000 ms
            // delay and onTick does nothing.
            timer = new CountDownTimer(SHORT_DELAY, SHORT_DELAY) {
                @Override
                public void onFinish() {
                    // hideAcknowledgment nulls delayedToast, so this guard skips the show once
                    // acknowledgments have been cleared.
                    if (delayedToast != null) {
                        delayedToast.show();
                    }
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    // Do nothing.
                }
            }.start();
        }
    }

    /**
     * Creates a new dialog that doesn't allow user to perform actions on main view.
     */
    public Dialog showAsModal(View contentView) {
        // If the activity is missing or finishing, the dialog is built but neither made modal nor
        // shown, and the caller gets it back unshown. In the normal case the content view is
        // attached after makeModal has already shown the dialog. No show or dismiss listeners are
        // set, so global listeners hear nothing from these dialogs.
        IonActivity ionActivity = ionActivityWeakReference.get();

        Dialog iDialog = new IonDialog(ionActivity);

        if (ionActivity != null && !ionActivity.isFinishing()) {
            makeModal(iDialog);
        }
        iDialog.setContentView(contentView);
        return iDialog;
    }

    /**
     * Shows a cancel or retry dialog for which the user has to distinguish between cancel or retry.
     *
     * @param errorMessage message to show to user
     * @param cancelOnClickListener click listener for cancel selection
     * @param retryOnClickListener click listener for retry selection
     * @return AlertDialog view
     */
    public AlertDialog showCancelRetryError(String errorMessage,
            DialogInterface.OnClickListener cancelOnClickListener,
            DialogInterface.OnClickListener retryOnClickListener) {
        return showCancelRetryError(errorMessage, cancelOnClickListener, retryOnClickListener,
                null);
    }

    /**
     * Communication error dialog explain to the user that network communication is disruptive. User
     * option to cancel or retry network communication.
     *
     * @param retryOnClickListener click listener for retry selection
     * @param cancelOnClickListener click listener for cancel selection
     * @return AlertDialog view
     */
    public AlertDialog showCommunicationError(DialogInterface.OnClickListener cancelOnClickListener,
            DialogInterface.OnClickListener retryOnClickListener) {
        return showCommunicationError(cancelOnClickListener, retryOnClickListener, null);
    }

    /**
     * Shows a cancel or retry dialog for which the user has to distinguish between cancel or retry.
     * This method should only be used for errors coming from communication failures with the server
     * and this can be for an authentication request, etc.
     *
     * @param cancelOnClickListener click listener for cancel selection
     * @param retryOnClickListener  click listener for retry selection
     * @param errorTitle            title to show on the error dialog
     * @param errorMessage          message to show to user
     */
    public AlertDialog showCommunicationErrorDialog(
            DialogInterface.OnClickListener cancelOnClickListener,
            DialogInterface.OnClickListener retryOnClickListener, String errorTitle,
            String errorMessage) {
        IonActivity ionActivity = ionActivityWeakReference.get();
        boolean isActivityAvailable = ionActivity != null;

        // The not-connected toast comes before any dialog, even when the fallback below is taken.
        if (isActivityAvailable) {
            showNotConnectedToast(ionActivity);
        }

        hideCancelRetryDialog();

        // A null or empty title or message falls back to the stock network error dialog. That path
        // calls showNotConnectedToast again, but within 1000 ms of the call above, so the throttle
        // suppresses the second toast.
        if (NullCheckUtils.isNullOrEmpty(errorTitle) || NullCheckUtils.isNullOrEmpty(errorMessage)) {
            return showCommunicationError(cancelOnClickListener, retryOnClickListener);
        }

        AlertDialog dialog = showError(
                errorTitle,
                errorMessage,
                null,
                null,
                isActivityAvailable ? ionActivity.getString(android.R.string.cancel)
                        : DEFAULT_BLANK,
                cancelOnClickListener,
                isActivityAvailable ? ionActivity.getString(com.ixravio.messagecenter.R.string.retry)
                        : DEFAULT_BLANK,
                retryOnClickListener,
                null
        );
        return resetCancelRetryDialog(dialog);
    }

    /**
     * Shows a communication error providing a logout option to the user.
     *
     * @param logoutOnClickListener to log out from the session
     * @param retryOnClickListener  to retry previous operation
     * @return AlertDialog view
     */
    public AlertDialog showCommunicationErrorWithLogoutOption(
            DialogInterface.OnClickListener logoutOnClickListener,
            DialogInterface.OnClickListener retryOnClickListener) {
        IonActivity ionActivity = ionActivityWeakReference.get();
        boolean isActivityAvailable = (ionActivity != null);

        if (isActivityAvailable) {
            showNotConnectedToast(ionActivity);
        }

        hideCancelRetryDialog();

        AlertDialog dialog = showError(
                isActivityAvailable ? ionActivity.getString(R.string.network_error_title)
                        : DEFAULT_BLANK,
                isActivityAvailable ? ionActivity.getString(R.string.network_error_message)
                        : DEFAULT_BLANK,
                null,
                null,
                isActivityAvailable ? ionActivity.getString(com.ixravio.messagecenter.R.string.logout)
                        : DEFAULT_BLANK,
                logoutOnClickListener,
                isActivityAvailable ? ionActivity.getString(com.ixravio.messagecenter.R.string.retry)
                        : DEFAULT_BLANK,
                retryOnClickListener
        );

        return resetCancelRetryDialog(dialog);
    }

    /**
     * Presents a confirmation dialog that offers up to three different options (neutral, negative,
     * and positive).
     *
     * @param title the title of the dialog
     * @param message the message displayed in the body of the dialog
     * @param neutralButtonText the neutral button's text (or -1 to indicate that the button should
     * not be present)
     * @param neutralButtonOnClickListener the neutral button's on click listener
     * @param negativeButtonText the negative button's text (or -1 to indicate that the button
     * should not be present)
     * @param negativeButtonOnClickListener the negative button's on click listener
     * @param positiveButtonText the positive button's text (or -1 to indicate that the button
     * should not be present)
     * @param positiveButtonOnClickListener the positive button's on click listener
     * @return AlertDialog view
     */
    public AlertDialog showConfirmationDialog(int title, int message, int neutralButtonText,
            DialogInterface.OnClickListener neutralButtonOnClickListener, int negativeButtonText,
            DialogInterface.OnClickListener negativeButtonOnClickListener, int positiveButtonText,
            DialogInterface.OnClickListener positiveButtonOnClickListener) {
        return showConfirmationDialog(title, message,
                neutralButtonText, neutralButtonOnClickListener,
                negativeButtonText, negativeButtonOnClickListener,
                positiveButtonText, positiveButtonOnClickListener,
                null);
    }

    /**
     * Displays an error dialog with a single acknowledgement button.
     *
     * @param title title of the dialog or <code>null</code>
     * @param message message to display
     * @param acknowledgeText text to display on the acknowledgement button or <code>null</code>
     * @param acknowledgeOnClickListener OnClickListener to get invoked when the acknowledge button
     * is clicked OR <code>null</code>
     */
    public AlertDialog showError(String title, String message, String acknowledgeText,
            DialogInterface.OnClickListener acknowledgeOnClickListener) {
        // Single-button variant. Back cancels it but an outside touch does not, and cancelling
        // calls no listener.
        IonActivity activity = ionActivityWeakReference.get();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity != null ? activity : IonApplication.getInstance());
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setCancelable(true);
        if (acknowledgeText != null) {
            builder.setPositiveButton(acknowledgeText, acknowledgeOnClickListener);
        }
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                onShowGlobalListener(DIALOG_TYPE_ERROR, dialog);
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                onDismissGlobalListener(DIALOG_TYPE_ERROR, dialogInterface);
                synchronized (errorDialogs) {
                    errorDialogs.remove(dialog);
                }
            }
        });
        Window window = dialog.getWindow();
        if (window != null) {
            window.setWindowAnimations(R.style.DialogNoAnimation);
        }
        dialog.setCanceledOnTouchOutside(false);

        // Tracked before showing so hideErrorDialogs can reach it. Apart from hideErrorDialogs,
        // only the dismiss listener removes entries. A dialog that was never shown, because the
        // activity was gone or finishing, stays listed until hideErrorDialogs clears the list.
        synchronized (errorDialogs) {
            errorDialogs.add(dialog);
        }

        if ((activity != null) && !activity.isFinishing()) {
            showSafely(dialog);
        }

        // Logged whether or not the dialog was shown. A shown dialog also logs ALERT_VIEW_SHOW
        // through its show listener, so it produces two events of that name, and only this one
        // carries the title.
        CheckpointLogger.logEvent(IonApplication.getInstance(),
                new Checkpoint("ALERT_VIEW_SHOW", null, title));
        return dialog;
    }

    /**
     * Shows a fullscreen dialog with the view provided.
     *
     * @param view view to show in a fullscreen dialog
     */
    public AppCompatDialog showFullScreenDialog(View view) {
        IonActivity activity = ionActivityWeakReference.get();
        // A dialog from an earlier call is dismissed first, so hideFullScreenDialog and cleanup
        // reach the only one left.
        ensureDismissed(fullScreenDialog);
        fullScreenDialog = new IonDialog(activity, R.style.IxravioThemeNoActionBar);
        fullScreenDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                onShowGlobalListener(DIALOG_TYPE_FULLSCREEN, dialog);
            }
        });
        fullScreenDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                onDismissGlobalListener(DIALOG_TYPE_FULLSCREEN, dialog);
            }
        });
        Window window = fullScreenDialog.getWindow();
        if (window != null) {
            window.setWindowAnimations(R.style.DialogNoAnimation);
        }
        fullScreenDialog.setContentView(view);
        // Neither back nor an outside touch closes it; hideFullScreenDialog or cleanup must.
        fullScreenDialog.setCancelable(false);
        fullScreenDialog.setCanceledOnTouchOutside(false);
        // Built and returned even when the activity is missing or finishing, just not shown.
        if ((activity != null) && !activity.isFinishing()) {
            showSafely(fullScreenDialog);
        }
        return fullScreenDialog;
    }

    /**
     * Presents a modal progress dialog, or returns the one already showing.
     */
    public Dialog showProgressDialog() {
        // Locks on the class object. Progress show and hide are therefore serialized across all
        // controllers, not only within this instance.
        synchronized (DialogController.class) {
            // Cancel acknowledgment dialogs to show progress dialog
            hideAcknowledgment();

            // With no activity, or a finishing one, nothing is created. The current field is
            // returned, which may be null or a dialog that is no longer showing.
            if ((ionActivityWeakReference.get() != null)
                    && (!ionActivityWeakReference.get().isFinishing())) {
                // While a progress dialog is visible, later calls return it instead of stacking
                // another.
                if (!isProgressDialogShowing()) {
                    progressDialog = new AppCompatDialog(ionActivityWeakReference.get());
                    progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            onShowGlobalListener(DIALOG_TYPE_PROGRESS, dialog);
                        }
                    });
                    progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            onDismissGlobalListener(DIALOG_TYPE_PROGRESS, dialog);
                        }
                    });
                    // The listeners are attached above because makeModal shows the dialog.
                    // Attached later, they would miss this show and its PROGRESS_DIALOG_SHOW
                    // checkpoint.
                    makeModal(progressDialog);
                    progressDialog.setContentView(new ProgressBar(ionActivityWeakReference.get()));
                } else {
                    // Dialog already showing
                    return progressDialog;
                }
            }

            return progressDialog;
        }
    }

    /**
     * Server error dialog explains to the user that server communication is disruptive. User option
     * to cancel or retry server communication.
     *
     * @param cancelOnClickListener click listener for cancel selection
     * @param retryOnClickListener click listener for retry selection
     * @return AlertDialog view
     */
    public AlertDialog showServerError(DialogInterface.OnClickListener cancelOnClickListener,
            DialogInterface.OnClickListener retryOnClickListener) {
        return showServerError(cancelOnClickListener, retryOnClickListener, null);
    }

    /**
     * Shows a cancel or retry dialog for which the user has to distinguish between cancel or retry.
     *
     * @param cancelOnClickListener click listener for cancel selection
     * @param retryOnClickListener click listener for retry selection
     * @param errorTitle title to show on the error dialog
     * @param errorMessage message to show to user
     */
    public AlertDialog showServerErrorDialog(DialogInterface.OnClickListener cancelOnClickListener,
            DialogInterface.OnClickListener retryOnClickListener, String errorTitle,
            String errorMessage) {
        IonActivity ionActivity = ionActivityWeakReference.get();
        boolean isActivityAvailable = (ionActivity != null);

        // Unlike the communication variant, the fallback is checked before hiding. The fallback
        // path hides the current cancel/retry dialog inside showCancelRetryError.
        if (NullCheckUtils.isNullOrEmpty(errorTitle) || NullCheckUtils.isNullOrEmpty(errorMessage)) {
            return showServerError(cancelOnClickListener, retryOnClickListener);
        }

        hideCancelRetryDialog();

        AlertDialog dialog = showError(
                errorTitle,
                errorMessage,
                null,
                null,
                isActivityAvailable ? ionActivity.getString(android.R.string.cancel)
                        : DEFAULT_BLANK,
                cancelOnClickListener,
                isActivityAvailable ? ionActivity.getString(com.ixravio.messagecenter.R.string.retry)
                        : DEFAULT_BLANK,
                retryOnClickListener,
                null
        );
        return resetCancelRetryDialog(dialog);
    }

    /**
     * Shows a response error providing a logout option to the user.
     *
     * @param logoutOnClickListener to log out from the session
     * @param retryOnClickListener to retry previous operation
     * @return AlertDialog view
     */
    public AlertDialog showServerErrorWithLogoutOption(
            DialogInterface.OnClickListener logoutOnClickListener,
            DialogInterface.OnClickListener retryOnClickListener) {
        IonActivity ionActivity = ionActivityWeakReference.get();
        boolean isActivityAvailable = ionActivity != null;
        // appName only feeds the message format. When the activity is gone it is blank, and the
        // message is blank as well.
        String appName = isActivityAvailable ? AppUtils.getAppName(ionActivity) : "";

        // The server error text goes in the title slot, with a null message. There is no
        // hideCancelRetryDialog here, so an earlier cancel/retry dialog is dismissed only
        // afterwards, by resetCancelRetryDialog.
        AlertDialog dialog = showError(
                isActivityAvailable ? ionActivity.getString(R.string.server_error_message, appName)
                        : DEFAULT_BLANK,
                null,
                null,
                null,
                isActivityAvailable ? ionActivity.getString(com.ixravio.messagecenter.R.string.logout)
                        : DEFAULT_BLANK,
                logoutOnClickListener,
                isActivityAvailable ? ionActivity.getString(com.ixravio.messagecenter.R.string.retry)
                        : DEFAULT_BLANK,
                retryOnClickListener
        );
        return resetCancelRetryDialog(dialog);
    }

    /**
     * Presents an information dialog to the user that the application session id was reset.
     *
     * @return AlertDialog view
     */
    public AlertDialog showSessionReset(DialogInterface.OnClickListener closeOnClickListener) {
        IonActivity ionActivity = ionActivityWeakReference.get();
        boolean isActivityAvailable = ionActivity != null;
        // Close is the only button and there is no negative listener, so back cancels without a
        // callback. The dialog is tracked in errorDialogs but not as cancelRetryDialog.
        return showError(
                isActivityAvailable ? ionActivity.getString(R.string.application_session_id_reset_title) : "",
                isActivityAvailable ? ionActivity.getString(R.string.application_session_id_reset_body) : "",
                null,
                null,
                isActivityAvailable ? ionActivity.getString(R.string.close) : DEFAULT_BLANK,
                closeOnClickListener,
                null,
                null
        );
    }

    /**
     * Shows either communication or server error dialog, depending on the volley error.
     *
     * @param error VolleyError
     * @param cancelOnClickListener click listener for cancel selection
     * @param retryOnClickListener click listener for retry selection
     */
    public AlertDialog showVolleyError(VolleyError error,
            DialogInterface.OnClickListener cancelOnClickListener,
            DialogInterface.OnClickListener retryOnClickListener) {
        return showVolleyError(error, cancelOnClickListener, retryOnClickListener, null);
    }

    /**
     * Shows either communication or server error dialog with logout option, depending on the
     * volley error.
     *
     * @param logoutOnClickListener click listener for logout
     * @param retryOnClickListener  click listener for retry
     */
    public AlertDialog showVolleyErrorWithLogoutOption(VolleyError error,
            DialogInterface.OnClickListener logoutOnClickListener,
            DialogInterface.OnClickListener retryOnClickListener) {
        // RequestHelper decides the branch. Every error it does not class as a communication error
        // gets the server variant.
        if (RequestHelper.isCommunicationError(error)) {
            return showCommunicationErrorWithLogoutOption(logoutOnClickListener,
                    retryOnClickListener);
        } else {
            return showServerErrorWithLogoutOption(logoutOnClickListener, retryOnClickListener);
        }
    }

    /**
     * Shows a cancel or retry dialog for which the user has to distinguish between cancel or retry.
     *
     * @param errorMessage message to show to user
     * @param cancelOnClickListener click listener for cancel selection
     * @param retryOnClickListener click listener for retry selection
     * @param dismissListener the listener that will be invoked when the dialog is dismissed
     * @return AlertDialog view
     */
    public AlertDialog showCancelRetryError(String errorMessage,
            DialogInterface.OnClickListener cancelOnClickListener,
            DialogInterface.OnClickListener retryOnClickListener,
            DialogInterface.OnDismissListener dismissListener) {
        IonActivity ionActivity = ionActivityWeakReference.get();
        boolean isActivityAvailable = (ionActivity != null);
        hideCancelRetryDialog();
        // The text goes in the title slot, and the message is null.
        AlertDialog dialog = showError(
                errorMessage,
                null,
                null,
                null,
                isActivityAvailable ? ionActivity.getString(android.R.string.cancel) : DEFAULT_BLANK,
                cancelOnClickListener,
                isActivityAvailable ? ionActivity.getString(com.ixravio.messagecenter.R.string.retry)
                        : DEFAULT_BLANK,
                retryOnClickListener,
                dismissListener
        );
        return resetCancelRetryDialog(dialog);
    }

    /**
     * Communication error dialog explain to the user that network communication is disruptive. User
     * option to cancel or retry network communication.
     *
     * @param retryOnClickListener click listener for retry selection
     * @param cancelOnClickListener click listener for cancel selection
     * @param dismissListener the listener that will be invoked when the dialog is dismissed
     * @return AlertDialog view
     */
    public AlertDialog showCommunicationError(DialogInterface.OnClickListener cancelOnClickListener,
            DialogInterface.OnClickListener retryOnClickListener,
            DialogInterface.OnDismissListener dismissListener) {
        IonActivity ionActivity = ionActivityWeakReference.get();
        boolean isActivityAvailable = (ionActivity != null);

        if (isActivityAvailable) {
            showNotConnectedToast(ionActivity);
        }

        hideCancelRetryDialog();
        // Repeats the hide done inside showCancelRetryError, where the second call finds nothing
        // left to hide.
        return showCancelRetryError(
                isActivityAvailable ? ionActivity.getString(R.string.network_error_title)
                        : DEFAULT_BLANK,
                isActivityAvailable ? ionActivity.getString(R.string.network_error_message)
                        : DEFAULT_BLANK,
                cancelOnClickListener,
                retryOnClickListener,
                dismissListener
        );
    }

    /**
     * Server error dialog explain to the user that server communication is disruptive. User option
     * to cancel or retry network communication.
     *
     * @param cancelOnClickListener click listener for cancel selection
     * @param retryOnClickListener click listener for retry selection
     * @param dismissListener the listener that will be invoked when the dialog is dismissed
     * @return AlertDialog view
     */
    public AlertDialog showServerError(DialogInterface.OnClickListener cancelOnClickListener,
            DialogInterface.OnClickListener retryOnClickListener,
            DialogInterface.OnDismissListener dismissListener) {
        IonActivity ionActivity = ionActivityWeakReference.get();
        boolean isActivityAvailable = (ionActivity != null);

        String appName = isActivityAvailable ? AppUtils.getAppName(ionActivity) : "";

        // Goes through the four-argument showCancelRetryError, so the server message appears as
        // the title with no body.
        return showCancelRetryError(
                isActivityAvailable ? ionActivity.getString(R.string.server_error_message, appName)
                        : DEFAULT_BLANK,
                cancelOnClickListener,
                retryOnClickListener,
                dismissListener
        );
    }

    /**
     * Shows either communication or server error dialog, depending on the volley error.
     *
     * @param error VolleyError
     * @param cancelOnClickListener click listener for cancel selection
     * @param retryOnClickListener click listener for retry selection
     * @param dismissListener the listener that will be invoked when the dialog is dismissed
     */
    public AlertDialog showVolleyError(VolleyError error,
            DialogInterface.OnClickListener cancelOnClickListener,
            DialogInterface.OnClickListener retryOnClickListener,
            DialogInterface.OnDismissListener dismissListener) {
        // Same split as showVolleyErrorWithLogoutOption, here with cancel/retry buttons and a
        // dismiss listener.
        if (RequestHelper.isCommunicationError(error)) {
            return showCommunicationError(cancelOnClickListener, retryOnClickListener,
                    dismissListener);
        } else {
            return showServerError(cancelOnClickListener, retryOnClickListener, dismissListener);
        }
    }

    /**
     * Shows a cancel or retry dialog with a title and a message.
     *
     * @param errorTitle title to show on the error dialog
     * @param errorMessage message to show to user
     * @param cancelOnClickListener click listener for cancel selection
     * @param retryOnClickListener click listener for retry selection
     * @param dismissListener the listener that will be invoked when the dialog is dismissed
     * @return AlertDialog view
     */
    public AlertDialog showCancelRetryError(String errorTitle, String errorMessage,
            DialogInterface.OnClickListener cancelOnClickListener,
            DialogInterface.OnClickListener retryOnClickListener,
            DialogInterface.OnDismissListener dismissListener) {
        IonActivity ionActivity = ionActivityWeakReference.get();
        boolean isActivityAvailable = (ionActivity != null);
        hideCancelRetryDialog();
        AlertDialog dialog = showError(
                errorTitle,
                errorMessage,
                null,
                null,
                isActivityAvailable ? ionActivity.getString(android.R.string.cancel) : DEFAULT_BLANK,
                cancelOnClickListener,
                isActivityAvailable ? ionActivity.getString(com.ixravio.messagecenter.R.string.retry)
                        : DEFAULT_BLANK,
                retryOnClickListener,
                dismissListener
        );
        return resetCancelRetryDialog(dialog);
    }

    /**
     * Communication error dialog explain to the user that network communication is disruptive. User
     * option to retry network communication.
     *
     * @param retryOnClickListener click listener for retry selection
     * @return AlertDialog view
     */
    public AlertDialog showCommunicationError(DialogInterface.OnClickListener retryOnClickListener) {
        IonActivity ionActivity = ionActivityWeakReference.get();
        boolean isActivityAvailable = (ionActivity != null);

        if (isActivityAvailable) {
            showNotConnectedToast(ionActivity);
        }

        hideCancelRetryDialog();

        // There is a single retry button and no cancel listener, so back dismisses the dialog
        // without calling retryOnClickListener.
        AlertDialog dialog = showError(
                isActivityAvailable ? ionActivity.getString(R.string.network_error_title)
                        : DEFAULT_BLANK,
                isActivityAvailable ? ionActivity.getString(R.string.network_error_message)
                        : DEFAULT_BLANK,
                isActivityAvailable ? ionActivity.getString(com.ixravio.messagecenter.R.string.retry)
                        : DEFAULT_BLANK,
                retryOnClickListener
        );
        return resetCancelRetryDialog(dialog);
    }

    /**
     * Shows an error dialog that offers the user up to three different options.
     *
     * @param title the title of the dialog
     * @param message the message displayed within the dialog
     * @param neutralButtonText the neutral button's text (or null to indicate that the button
     * should not be present)
     * @param neutralOnClickListener the function that will be invoked when the neutral button is
     * clicked or null
     * @param negativeButtonText the negative button's text (or null to indicate that the button
     * should not be present)
     * @param negativeOnClickListener the function that will be invoked when the negative button is
     * clicked or null
     * @param positiveButtonText the positive button's text (or null to indicate that the button
     * should not be present)
     * @param positiveOnClickListener the function that will be invoked when the positive button is
     * clicked or null
     * @return {@link AlertDialog}
     */
    public AlertDialog showError(String title, String message,
            String neutralButtonText, DialogInterface.OnClickListener neutralOnClickListener,
            String negativeButtonText, DialogInterface.OnClickListener negativeOnClickListener,
            String positiveButtonText, DialogInterface.OnClickListener positiveOnClickListener) {
        return showError(title, message,
                neutralButtonText, neutralOnClickListener,
                negativeButtonText, negativeOnClickListener,
                positiveButtonText, positiveOnClickListener,
                null);
    }

    /**
     * Presents a confirmation dialog that offers up to three different options (neutral, negative,
     * and positive).
     *
     * @param title the title of the dialog
     * @param message the message displayed in the body of the dialog
     * @param neutralButtonText the neutral button's text (or -1 to indicate that the button should
     * not be present)
     * @param neutralButtonOnClickListener the neutral button's on click listener
     * @param negativeButtonText the negative button's text (or -1 to indicate that the button
     * should not be present)
     * @param negativeButtonOnClickListener the negative button's on click listener
     * @param positiveButtonText the positive button's text (or -1 to indicate that the button
     * should not be present)
     * @param positiveButtonOnClickListener the positive button's on click listener
     * @param dismissListener the listener that will be invoked when the dialog is dismissed
     * @return AlertDialog view
     */
    public AlertDialog showConfirmationDialog(int title, int message, int neutralButtonText,
            DialogInterface.OnClickListener neutralButtonOnClickListener, int negativeButtonText,
            DialogInterface.OnClickListener negativeButtonOnClickListener, int positiveButtonText,
            DialogInterface.OnClickListener positiveButtonOnClickListener,
            DialogInterface.OnDismissListener dismissListener) {
        // Returns null when the activity is gone or finishing, so callers must check the result.
        // Title and message must be real string resource ids; only the button ids accept
        // NO_BUTTON.
        AlertDialog alertDialog = null;
        if (ionActivityWeakReference.get() != null && !ionActivityWeakReference.get().isFinishing()) {
            String titleString = ionActivityWeakReference.get().getString(title);
            String messageString = ionActivityWeakReference.get().getString(message);
            String neutralButtonString = nullOrString(neutralButtonText);
            String negativeButtonString = nullOrString(negativeButtonText);
            String positiveButtonString = nullOrString(positiveButtonText);
            AlertDialog.Builder builder = new AlertDialog.Builder(ionActivityWeakReference.get());

            builder.setTitle(titleString);
            builder.setMessage(messageString);
            builder.setCancelable(true);

            if (neutralButtonString != null) {
                builder.setNeutralButton(neutralButtonString, neutralButtonOnClickListener);
            }

            if (negativeButtonString != null) {
                builder.setNegativeButton(negativeButtonString, negativeButtonOnClickListener);
            }

            if (positiveButtonString != null) {
                builder.setPositiveButton(positiveButtonString, positiveButtonOnClickListener);
            }

            alertDialog = builder.create();
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    onShowGlobalListener(DIALOG_TYPE_CONFIRMATION, dialog);
                }
            });
            // Cancelling only dismisses here; unlike showError, no negative listener is tied to
            // cancel. Global listeners run before the caller's dismissListener.
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    onDismissGlobalListener(DIALOG_TYPE_CONFIRMATION, dialog);
                    if (dismissListener != null) {
                        dismissListener.onDismiss(dialog);
                    }
                }
            });
            // Not added to errorDialogs or any field, so cleanup() does not close it.
            showSafely(alertDialog);
        }
        return alertDialog;
    }

    /**
     * Shows an error dialog that offers the user up to three different options.
     *
     * @param title the title of the dialog
     * @param message the message displayed within the dialog
     * @param neutralButtonText the neutral button's text (or null to indicate that the button
     * should not be present)
     * @param neutralOnClickListener the function that will be invoked when the neutral button is
     * clicked or null
     * @param negativeButtonText the negative button's text (or null to indicate that the button
     * should not be present)
     * @param negativeOnClickListener the function that will be invoked when the negative button is
     * clicked or null
     * @param positiveButtonText the positive button's text (or null to indicate that the button
     * should not be present)
     * @param positiveOnClickListener the function that will be invoked when the positive button is
     * clicked or null
     * @param dismissListener the listener that will be invoked when the dialog is dismissed
     * @return {@link AlertDialog}
     */
    public AlertDialog showError(String title, String message,
                                 String neutralButtonText, DialogInterface.OnClickListener neutralOnClickListener,
                                 String negativeButtonText,
                                 final DialogInterface.OnClickListener negativeOnClickListener,
                                 String positiveButtonText,
                                 final DialogInterface.OnClickListener positiveOnClickListener,
                                 final DialogInterface.OnDismissListener dismissListener) {
        IonActivity activity = ionActivityWeakReference.get();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity != null ? activity : IonApplication.getInstance());
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setCancelable(true);
        if (neutralButtonText != null) {
            builder.setNeutralButton(neutralButtonText, neutralOnClickListener);
        }
        if (negativeButtonText != null) {
            builder.setNegativeButton(negativeButtonText, negativeOnClickListener);
        }
        if (positiveButtonText != null) {
            builder.setPositiveButton(positiveButtonText, positiveOnClickListener);
        }

        final AlertDialog dialog = builder.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                onShowGlobalListener(DIALOG_TYPE_ERROR, dialog);
            }
        });
        // On dismissal the checkpoint and global listeners run first, then the caller's
        // dismissListener, and last the dialog leaves errorDialogs.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                onDismissGlobalListener(DIALOG_TYPE_ERROR, dialogInterface);
                if (dismissListener != null) {
                    dismissListener.onDismiss(dialogInterface);
                }
                synchronized (errorDialogs) {
                    errorDialogs.remove(dialog);
                }
            }
        });
        Window window = dialog.getWindow();
        if (window != null) {
            window.setWindowAnimations(R.style.DialogNoAnimation);
        }
        dialog.setCanceledOnTouchOutside(false);

        // This is wired only when a negative listener exists. A back-press cancel then reports
        // BUTTON_NEGATIVE to it, so callers handle back and the negative button in one place.
        // Button taps dismiss rather than cancel, so a tap does not reach this listener a second
        // time. Without a negative listener, cancelling just dismisses with no callback.
        if (negativeOnClickListener != null) {
            // Cancelling the dialog acts like the negative button
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    negativeOnClickListener.onClick(dialogInterface, DialogInterface.BUTTON_NEGATIVE);
                }
            });
        }

        synchronized (errorDialogs) {
            errorDialogs.add(dialog);
        }

        if ((ionActivityWeakReference.get() != null) && !ionActivityWeakReference.get().isFinishing()) {
            showSafely(dialog);
        }

        // Same double ALERT_VIEW_SHOW logging as the four-argument showError.
        CheckpointLogger.logEvent(IonApplication.getInstance(),
                new Checkpoint("ALERT_VIEW_SHOW", null, title));
        return dialog;
    }

    /**
     * Receives show and dismiss events, tagged with a DialogType, from every error, confirmation,
     * progress and fullscreen dialog created here. The callbacks run while the listener set is
     * locked.
     */
    public interface OnDialogListener {
        void onDismiss(@DialogType int dialogType, DialogInterface dialogInterface);

        void onShow(@DialogType int dialogType, DialogInterface dialog);
    }
}
