package app.security.listeners;

import android.widget.CompoundButton;

import com.ixravio.ion.security.authentication.biometrics.BiometricUtils;

/**
 * A listener to handle user interaction with the biometric preference check box.
 */
public final class BiometricPreferenceCheckListener implements CompoundButton.OnCheckedChangeListener {
    /**
     * Stateless, so one shared instance can serve every check box.
     */
    public static final BiometricPreferenceCheckListener INSTANCE = new BiometricPreferenceCheckListener();

    /**
     * Stores the checked state as the user's biometric preference and turns off the biometric reminder.
     */
    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        // The reminder is cleared on every change, so clearing the box counts as an answer just
        // like checking it.
        BiometricUtils.setUserBiometricPreference(isChecked);
        BiometricUtils.setRemindForBiometric(false);
    }
}
