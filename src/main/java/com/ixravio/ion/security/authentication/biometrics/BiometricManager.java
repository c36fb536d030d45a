package com.ixravio.ion.security.authentication.biometrics;

import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.authentication.AuthenticationManager;

/**
 * Biometric unlock and its setup wizard, with the user's biometric preferences.
 */
public interface BiometricManager {

    /**
     * Hands out the biometric manager of the current authentication manager.
     */
    final class Factory {

        private Factory() {
        }

        public static BiometricManager get() {
            return AuthenticationManager.Factory.get().getBiometricManager();
        }
    }

    void setRemindForBiometricOnLogin(boolean remindOnLogin);

    void setUseBiometrics(boolean useBiometrics);

    void startBiometricUnlock(IonActivity activity);

    /**
     * @return true if the wizard was started
     */
    boolean startBiometricWizard(IonActivity activity);
}
