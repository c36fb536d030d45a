package app.security.listeners.pin;

import android.content.DialogInterface;

import com.ixravio.ion.security.authentication.pin.PinRemoveWizardActivity$1;

/**
 * Finish listener that will finish the PinRemoveWizardActivity when the dialog button
 * is clicked by the user.
 */
public final class PinRemoveFinishListener implements DialogInterface.OnClickListener {

    public final PinRemoveWizardActivity$1 callback;

    public PinRemoveFinishListener(PinRemoveWizardActivity$1 callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Finishes the wizard activity that owns the callback, reached through callback.this$0,
        // whichever button was pressed.
        callback.this$0.finish();
    }
}
