package app.security.listeners.pin;

import android.content.DialogInterface;
import android.os.Build;

import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.authentication.biometrics.BiometricManager;
import com.ixravio.ion.security.authentication.biometrics.BiometricUtils;
import com.ixravio.ion.security.authentication.pin.PinEntryFragment;
import com.ixravio.ion.session.IonAuthnSessionUtils;

/**
 * PinEntrySuccessListener records that the user has a PIN, offers the biometric wizard when
 * applicable and finishes the activity.
 */
public final class PinEntrySuccessListener implements DialogInterface.OnClickListener {

    public final PinEntryFragment source;

    public PinEntrySuccessListener(PinEntryFragment source) {
        this.source = source;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Record the fact that the user has a PIN.
        IonActivity activity = source.getIonActivity();
        IonAuthnSessionUtils.persistHasPin(activity, true);

        // Offer biometric setup when the device supports it and the user should be reminded
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && BiometricUtils.deviceHasBiometricAbility(activity)
                && BiometricUtils.remindForBiometric()
                && !IonAuthnSessionUtils.getTenant().isSharedTenant()) {
            // The wizard starts on the current base activity, not on the activity that is about to
            // finish.
            BiometricManager.Factory.get().startBiometricWizard(IonActivity.getCurrentIONBaseActivity());
        }
        // The activity finishes whether or not the biometric wizard was offered, and only after
        // the PIN flag has been persisted.
        activity.finish();
    }
}
