package com.ixravio.ion.util;

/**
 * The user's stored choices and the time of the last app-version check.
 */
public interface PreferenceHelper {

    /**
     * True when {@link #setLastVersionCheck()} ran less than 24 hours ago.
     */
    boolean isLastVersionCheckWithin24Hours();

    /**
     * Records now as the time of the last version check.
     */
    void setLastVersionCheck();

    /**
     * Whether to confirm a user-initiated logout with a dialog. Defaults to true.
     */
    boolean remindForLogout();

    void setRemindForLogout(boolean remind);

    /**
     * Whether to offer the PIN wizard after login. Defaults to true.
     */
    boolean remindForPin();

    void setRemindForPin(boolean remind);

    /**
     * Whether to offer the biometric wizard. Defaults to true.
     */
    boolean remindForBiometric();

    void setRemindForBiometric(boolean remind);

    /**
     * Whether the user chose biometric unlock. Defaults to false.
     */
    boolean useBiometrics();

    void setUseBiometrics(boolean useBiometrics);
}
