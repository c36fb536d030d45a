package app.security.listeners;

import android.content.DialogInterface;

import com.ixravio.ion.security.DialogController;

/**
 * On cancellation of the dialog (including a back key press), invoke the delegate click listener
 * as if the negative button was clicked.
 */
public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final DialogController controller;
    public final DialogInterface.OnClickListener listener;

    public DialogCancelListener(final DialogController controller, final DialogInterface.OnClickListener listener) {
        this.controller = controller;
        this.listener = listener;
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        // listener must be non-null. Cancel is reported as BUTTON_NEGATIVE on the cancelled dialog.
        listener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
    }
}
