package app.security.listeners;

import android.content.DialogInterface;

import com.ixravio.ion.security.DialogController;
import com.ixravio.ion.security.DialogController$2;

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
        // listener must be non-null. Cancel is reported as BUTTON_NEGATIVE, passing a new
        // DialogController$2 built from the controller instead of the cancelled dialog.
        listener.onClick(new DialogController$2(controller), DialogInterface.BUTTON_NEGATIVE);
    }
}
