package com.ixravio.ion.security.authentication.pin;

import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.authentication.AuthenticationManager;

/**
 * PIN flows of the current user: the setup wizard, unlock, create, change and remove screens, and
 * the PIN state stored with the session.
 */
public interface PinManager {

    /**
     * Hands out the PIN manager of the current authentication manager.
     */
    final class Factory {

        private Factory() {
        }

        public static PinManager get() {
            return AuthenticationManager.Factory.get().getPinManager();
        }
    }

    boolean currentUserHasExceededMaxAttempts();

    boolean currentUserHasPin();

    void setRemindForPinOnLogin(boolean remindOnLogin);

    void startChangePin(IonActivity activity);

    void startCreatePin(IonActivity activity);

    void startDeletePin(IonActivity activity);

    void startPinUnlock(IonActivity activity);

    /**
     * @return true if the wizard was started
     */
    boolean startPinWizard(IonActivity activity);
}
