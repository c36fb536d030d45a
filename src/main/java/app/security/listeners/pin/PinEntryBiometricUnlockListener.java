/*
 * Moves from PIN entry to biometric unlock when a view is clicked. It asks the given biometric
 * manager to start unlocking on the fragment's activity, then finishes the activity that was
 * passed in separately.
 */
package app.security.listeners.pin;

import android.app.Activity;
import android.view.View;

import com.ixravio.ion.security.authentication.biometrics.BiometricManager;
import com.ixravio.ion.security.authentication.pin.PinEntryFragment;

/**
 * This listener starts a biometric unlock and finishes the given activity.
 */
public final class PinEntryBiometricUnlockListener implements View.OnClickListener {

    public final PinEntryFragment fragment;
    public final BiometricManager biometricManager;
    public final Activity activity;

    public PinEntryBiometricUnlockListener(PinEntryFragment fragment, BiometricManager biometricManager,
                                           Activity activity) {
        this.fragment = fragment;
        this.biometricManager = biometricManager;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // The unlock request is made before finish is called. The activity that unlock runs on
        // comes from the fragment, and it need not be the same object as the activity that gets
        // finished.
        biometricManager.startBiometricUnlock(fragment.getIonActivity());
        activity.finish();
    }
}
