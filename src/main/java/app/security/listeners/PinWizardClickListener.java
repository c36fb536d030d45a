/*
 * Security settings click handler that launches the PIN wizard only for users without a PIN: users
 * who already have one get a long toast instead, and otherwise the PIN reminder flag is set before
 * the wizard starts.
 */
package app.security.listeners;

import android.view.View;
import android.widget.Toast;

import com.ixravio.ion.security.SecuritySettingsActivity;
import com.ixravio.ion.security.authentication.pin.IonPinManager;
import com.ixravio.ion.security.authentication.pin.PinManager;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.util.PreferenceHelperImpl;

public final class PinWizardClickListener implements View.OnClickListener {

    public final SecuritySettingsActivity activity;

    public PinWizardClickListener(final SecuritySettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View view) {
        final SecuritySettingsActivity activity = this.activity;

        PreferenceHelperImpl preferenceHelper = new PreferenceHelperImpl(activity.getApplicationContext());

        // Requires a saved authentication response that has a user, since both are dereferenced
        // directly here.
        if (IonAuthnSessionUtils.getAuthnResponse().getUser().hasPin()) {
            Toast.makeText(activity, "Remove PIN to launch pin wizard", Toast.LENGTH_LONG).show();
        } else {
            // The reminder flag is written before the wizard starts, and the cast below requires
            // the factory's PinManager to be an IonPinManager or it throws ClassCastException.
            preferenceHelper.setRemindForPin(true);
            ((IonPinManager) PinManager.Factory.get()).startPinWizard(activity);
        }
    }
}
