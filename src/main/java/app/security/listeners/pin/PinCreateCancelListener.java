package app.security.listeners.pin;

import android.view.View;

import com.ixravio.ion.security.authentication.pin.PinCreateWizardActivity;

/**
 * A click listener that handles 'canceling' or 'skipping' the PIN creation process
 * by the end user.
 */
public final class PinCreateCancelListener implements View.OnClickListener {

    public final PinCreateWizardActivity activity;

    public PinCreateCancelListener(PinCreateWizardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Skipping only closes the wizard; no PIN state or reminder preference is changed here.
        activity.finish();
    }
}
