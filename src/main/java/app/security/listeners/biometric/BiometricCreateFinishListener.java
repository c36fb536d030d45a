package app.security.listeners.biometric;

import android.content.DialogInterface;

import com.ixravio.ion.security.authentication.biometrics.BiometricCreateWizardActivity;

/**
 * Finishes the biometric create wizard when the success dialog button is clicked.
 */
public final class BiometricCreateFinishListener implements DialogInterface.OnClickListener {

    public final BiometricCreateWizardActivity activity;

    public BiometricCreateFinishListener(BiometricCreateWizardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Any button on the success dialog ends the wizard; the dialog and button index are
        // ignored.
        activity.finish();
    }
}
