package app.security.listeners.pin;

import android.view.View;

import com.ixravio.ion.apiclient.pin.PinApiClient;
import com.ixravio.ion.security.authentication.biometrics.BiometricUtils;
import com.ixravio.ion.security.authentication.pin.PinRemoveWizardActivity;
import com.ixravio.ion.session.IonAuthnSessionUtils;

/**
 * A click listener that handles removing a PIN and related data.
 */
public final class PinRemoveClickListener implements View.OnClickListener {

    public final PinRemoveWizardActivity activity;

    public PinRemoveClickListener(PinRemoveWizardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Progress is shown before the delete request. The local PIN and biometric flags below are
        // cleared regardless of the delete result, since nothing here checks it.
        activity.getDialogs().showProgressDialog();

        // Inform the server to delete the user's PIN.
        PinApiClient.deletePin(activity.createDeletePinListener(), activity);

        // Clear the local PIN and biometric flags
        IonAuthnSessionUtils.persistHasPin(activity, false);
        BiometricUtils.setUserBiometricPreference(false);
    }
}
