package app.security.listeners;

import android.widget.CompoundButton;

import com.ixravio.ion.security.authentication.biometrics.BiometricUtils;

/**
 * Stores the user's biometric preference from the check box and turns off the biometric reminder.
 */
public final class BiometricPreferenceChangeListener implements CompoundButton.OnCheckedChangeListener {
    /**
     * Stateless, so one shared instance can serve every check box.
     */
    public static final BiometricPreferenceChangeListener INSTANCE = new BiometricPreferenceChangeListener();

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        // Both states are stored, and the reminder is turned off on every change, whether checked
        // or cleared.
        BiometricUtils.setUserBiometricPreference(isChecked);
        BiometricUtils.setRemindForBiometric(false);
    }
}
