package app.security.listeners.pin;

import android.content.DialogInterface;

import com.ixravio.ion.security.authentication.pin.PinRemoveWizardActivity;

/**
 * Finish listener that will finish the PinRemoveWizardActivity when the dialog button
 * is clicked by the user.
 */
public final class PinRemoveFinishListener implements DialogInterface.OnClickListener {

    public final PinRemoveWizardActivity activity;

    public PinRemoveFinishListener(PinRemoveWizardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Finishes the wizard activity, whichever button was pressed.
        activity.finish();
    }
}
