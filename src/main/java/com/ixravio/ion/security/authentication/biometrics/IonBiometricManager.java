/*
 * Implements BiometricManager by forwarding the preference setters to BiometricUtils and launching
 * the two biometric activities. startBiometricUnlock opens BiometricAuthenticationActivity.
 * startBiometricWizard opens BiometricCreateWizardActivity for a result under request code 21, but
 * only when biometrics are off and the reminder is active.
 */
package com.ixravio.ion.security.authentication.biometrics;

import android.app.Application;
import android.content.Intent;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonApplication;

public class IonBiometricManager implements BiometricManager {
    private static final String TAG = "IonBiometricManager";
    /**
     * The request code passed to startActivityForResult, which the caller's result handling
     * matches against.
     */
    public static final int START_BIOMETRIC_WIZARD = 21;
    private final IonApplication application;

    public IonBiometricManager(Application application) {
        // The cast throws ClassCastException if the application is not an IonApplication.
        this.application = (IonApplication) application;
    }

    public Intent biometricCreateWizardIntent() {
        Intent biometricIntent = new Intent(application, BiometricCreateWizardActivity.class);
        // These flags bring an existing wizard instance forward instead of stacking a second one.
        biometricIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        );
        return biometricIntent;
    }

    @Override
    public void setRemindForBiometricOnLogin(boolean remindOnLogin) {
        BiometricUtils.setRemindForBiometric(remindOnLogin);
    }

    @Override
    public void setUseBiometrics(boolean useBiometrics) {
        BiometricUtils.setUserBiometricPreference(useBiometrics);
    }

    @Override
    public void startBiometricUnlock(IonActivity ionActivity) {
        Logger.d(TAG, "Starting biometric authentication activity");
        Intent intent = new Intent(ionActivity, BiometricAuthenticationActivity.class);
        // If this activity is already on top, no new instance is created and onCreate does not run
        // again, so no second prompt is launched.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        ionActivity.startActivity(intent);
    }

    @Override
    public boolean startBiometricWizard(IonActivity activity) {
        boolean startedWizard = false;
        // For example, preference off and reminder on starts the wizard and returns true; with the
        // preference on, the reminder is not read and false is returned.
        boolean useBiometrics = BiometricUtils.userBiometricPreference();

        if (!useBiometrics && BiometricUtils.remindForBiometric()) {
            // Start activity to set up biometric, but only if we haven't already opted out of the offer
            Logger.d(TAG, "Starting biometric create wizard");
            activity.startActivityForResult(
                    biometricCreateWizardIntent(),
                    START_BIOMETRIC_WIZARD
            );
            startedWizard = true;
        }
        return startedWizard;
    }

}
