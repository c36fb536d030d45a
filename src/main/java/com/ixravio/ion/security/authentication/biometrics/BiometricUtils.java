/*
 * Combines device and session checks with stored preferences and a lockout flag to decide whether
 * biometric unlock is offered. canShowBiometricUnlock ANDs device ability, user preference,
 * enrollment and the absence of lockout. The preferences go through PreferenceHelperImpl, while
 * tooManyAttempts is a static field held only in memory and starts false in each new process.
 */
package com.ixravio.ion.security.authentication.biometrics;

import android.content.Context;
import android.os.Build;

import androidx.biometric.BiometricManager.Authenticators;

import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.util.PreferenceHelper;
import com.ixravio.ion.util.PreferenceHelperImpl;

public class BiometricUtils {
    /**
     * Created when the class loads, from IonApplication.getInstance(), so the application instance
     * must exist before the first use.
     */
    private static final PreferenceHelper preferenceHelper =
            new PreferenceHelperImpl(IonApplication.getInstance());
    /**
     * Set by BiometricAuthenticationActivity on a permanent lockout; only setTooManyAttempts
     * changes it.
     */
    private static boolean tooManyAttempts = false;

    /**
     * Evaluated left to right with short-circuiting, so enrollment is not queried when the device
     * or preference checks already fail.
     */
    public static boolean canShowBiometricUnlock(Context context) {
        return deviceHasBiometricAbility(context)
                && userBiometricPreference()
                && hasBiometricsEnrolled(context)
                && !hasTooManyAttempts();
    }

    public static boolean deviceHasBiometricAbility(Context context) {
        // The user null check guards the second getUser call. The result needs PIN enabled, API 28
        // or later, hardware, a user with a PIN and a tenant that is not shared.
        return IonAuthnSessionUtils.isPINEnabled()
                && hasSDK()
                && hasHardware(context)
                && IonAuthnSessionUtils.getUser() != null && IonAuthnSessionUtils.getUser().hasPin()
                && !IonAuthnSessionUtils.getTenant().isSharedTenant();
    }


    public static boolean hasBiometricsEnrolled(Context context) {
        androidx.biometric.BiometricManager biometricManager = androidx.biometric.BiometricManager.from(context);
        int biometricStatus = biometricManager.canAuthenticate(Authenticators.BIOMETRIC_WEAK);
        // Only these two statuses count as not enrolled. For example,
        // BIOMETRIC_ERROR_HW_UNAVAILABLE or BIOMETRIC_SUCCESS both return true.
        return biometricStatus != androidx.biometric.BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE
                && biometricStatus != androidx.biometric.BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED;
    }

    private static boolean hasHardware(Context context) {
        androidx.biometric.BiometricManager biometricManager = androidx.biometric.BiometricManager.from(context);
        return biometricManager.canAuthenticate(Authenticators.BIOMETRIC_WEAK)
                != androidx.biometric.BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE;
    }

    private static boolean hasSDK() {
        // VERSION_CODES.P is API level 28.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    public static boolean hasTooManyAttempts() {
        return tooManyAttempts;
    }

    public static boolean remindForBiometric() {
        // Uses the same feature flag as userBiometricPreference, so turning the flag off disables
        // both the reminder and the preference.
        return preferenceHelper.remindForBiometric()
                && !IonAuthnSessionUtils.getTenant().isSharedTenant()
                && IonAuthnSessionUtils.isFeatureEnabled("authn/android/enable_biometric_unlock");
    }

    public static void setRemindForBiometric(boolean remind) {
        preferenceHelper.setRemindForBiometric(remind);
    }

    public static void setTooManyAttempts(boolean attempted) {
        tooManyAttempts = attempted;
    }

    public static void setUserBiometricPreference(boolean useBiometric) {
        preferenceHelper.setUseBiometrics(useBiometric);
    }

    public static boolean userBiometricPreference() {
        return preferenceHelper.useBiometrics()
                && IonAuthnSessionUtils.isFeatureEnabled("authn/android/enable_biometric_unlock");
    }
}
