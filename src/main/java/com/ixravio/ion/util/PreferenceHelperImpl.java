/*
 * Stores the user's reminder and biometric choices, and the time of the last version check, in one
 * app-private preferences file, with one key per setting. Each getter returns its own default when
 * its key was never written. Each setter writes a single key and saves it with apply, which
 * updates the in-memory values at once and writes to disk in the background. Every instance opens
 * the same named file, so separate instances see the same values.
 */
package com.ixravio.ion.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * {@link PreferenceHelper} kept in app-private SharedPreferences.
 */
public class PreferenceHelperImpl implements PreferenceHelper {

    private static final String PREFERENCES_NAME = "com.ixravio.ion.util.PreferenceHelper";

    private static final String LAST_VERSION_CHECK_KEY = "last_version_check";
    private static final String REMIND_FOR_LOGOUT_KEY = "remind_for_logout";
    private static final String REMIND_FOR_PIN_KEY = "remind_for_pin";
    private static final String REMIND_FOR_BIOMETRIC_KEY = "remind_for_biometric";
    private static final String USE_BIOMETRICS_KEY = "use_biometrics";

    /**
     * One day is 86,400,000 ms; the long literals keep the product in long arithmetic.
     */
    private static final long ONE_DAY_MS = 24L * 60L * 60L * 1000L;

    private final SharedPreferences preferences;

    public PreferenceHelperImpl(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public boolean isLastVersionCheckWithin24Hours() {
        // The default 0 means "never checked", and the lastCheck > 0L test turns it into false.
        long lastCheck = preferences.getLong(LAST_VERSION_CHECK_KEY, 0L);
        // Worked example: a check 23 hours ago gives 82,800,000 ms, which is below ONE_DAY_MS, so
        // the result is true. A check 25 hours ago gives 90,000,000 ms, so the result is false.
        long elapsed = System.currentTimeMillis() - lastCheck;
        // a check stamped in the future (clock set back) does not count
        return lastCheck > 0L && elapsed >= 0L && elapsed < ONE_DAY_MS;
    }

    @Override
    public void setLastVersionCheck() {
        // A read right after this call already sees the new stamp, even before the disk write
        // ends.
        preferences.edit().putLong(LAST_VERSION_CHECK_KEY, System.currentTimeMillis()).apply();
    }

    @Override
    public boolean remindForLogout() {
        // The default of true makes a fresh install confirm logout until the user turns it off.
        return preferences.getBoolean(REMIND_FOR_LOGOUT_KEY, true);
    }

    @Override
    public void setRemindForLogout(boolean remind) {
        preferences.edit().putBoolean(REMIND_FOR_LOGOUT_KEY, remind).apply();
    }

    @Override
    public boolean remindForPin() {
        return preferences.getBoolean(REMIND_FOR_PIN_KEY, true);
    }

    @Override
    public void setRemindForPin(boolean remind) {
        preferences.edit().putBoolean(REMIND_FOR_PIN_KEY, remind).apply();
    }

    @Override
    public boolean remindForBiometric() {
        return preferences.getBoolean(REMIND_FOR_BIOMETRIC_KEY, true);
    }

    @Override
    public void setRemindForBiometric(boolean remind) {
        preferences.edit().putBoolean(REMIND_FOR_BIOMETRIC_KEY, remind).apply();
    }

    @Override
    public boolean useBiometrics() {
        // The default of false keeps biometric unlock off until the user chooses it.
        return preferences.getBoolean(USE_BIOMETRICS_KEY, false);
    }

    @Override
    public void setUseBiometrics(boolean useBiometrics) {
        preferences.edit().putBoolean(USE_BIOMETRICS_KEY, useBiometrics).apply();
    }
}
