package app.security.listeners.biometric;

import android.view.View;

import com.ixravio.ion.security.R;
import com.ixravio.ion.security.authentication.biometrics.BiometricCreateWizardActivity;
import com.ixravio.ion.security.authentication.biometrics.BiometricUtils;

/**
 * Click listener that enables the biometric preference and shows the success dialog.
 */
public final class BiometricCreateClickListener implements View.OnClickListener {

    public final BiometricCreateWizardActivity activity;

    public BiometricCreateClickListener(BiometricCreateWizardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Record that the user wants to use biometrics
        BiometricUtils.setUserBiometricPreference(true);
        // Stop reminding the user to set up biometrics
        BiometricUtils.setRemindForBiometric(false);

        // Both preferences are written before the dialog appears, so they stay set even if the
        // dialog never gets its button pressed. showError acts as the success dialog here.
        activity.getDialogs().showError(
                activity.getString(R.string.biometric_created_title),
                activity.getString(R.string.biometric_success_message),
                activity.getString(R.string.biometric_done_button),
                new BiometricCreateFinishListener(activity));
    }
}
