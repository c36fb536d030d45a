package app.security.listeners.pin;

import android.view.View;

import com.ixravio.ion.security.authentication.pin.PinCreateWizardActivity;
import com.ixravio.ion.security.authentication.pin.PinManager;

/**
 * Click listener for choosing to set up a PIN.
 */
public final class PinCreateClickListener implements View.OnClickListener {

    public final PinCreateWizardActivity activity;

    public PinCreateClickListener(PinCreateWizardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Close this activity before starting PIN creation.
        activity.finish();
        // The activity is still passed to PIN creation after finish(), which only requests closing
        // and does not destroy it immediately.
        PinManager.Factory.get().startCreatePin(activity);
    }
}
