/*
 * Declares the operations every authentication manager must provide, plus a Factory that resolves
 * the one in use. Factory.get asks the application singleton on each call. The PIN and biometric
 * factories reach their own managers through it, via getPinManager and getBiometricManager, so all
 * three follow whichever manager the application returns at that moment. Nothing is stored here;
 * session state and call order belong to the implementations.
 */
package com.ixravio.ion.security.authentication;

import android.content.Context;

import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.security.AuthnActivity;
import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonAuthnActivity;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.IonResponseHandler;
import com.ixravio.ion.security.authentication.biometrics.BiometricManager;
import com.ixravio.ion.security.authentication.pin.PinManager;
import com.ixravio.ion.session.SessionCheckHandler;

import org.json.JSONObject;

/**
 * Runs the sign-in and session lifecycle of the application: the security check of each secured
 * activity, login, unlock, reauthentication and logout. Implemented by IonAuthenticationManager
 * (username/password login) and SSOAuthenticationManager (single sign-on).
 */
public interface AuthenticationManager {

    /**
     * Hands out the manager the application currently uses.
     */
    final class Factory {

        /**
         * The private constructor keeps this holder from being instantiated outside itself; it is
         * only reached through its static method.
         */
        private Factory() {
        }

        /**
         * @return the manager chosen by {@link IonAuthnApplication#getAuthenticationManager()}
         */
        public static AuthenticationManager get() {
            // Nothing is cached, because every call reads IonAuthnApplication.getInstance() again.
            // If the application changes its manager, the next call picks up the new one.
            return IonAuthnApplication.getInstance().getAuthenticationManager();
        }
    }

    void checkSession(IonActivity activity, SessionCheckHandler handler);

    void deleteSession(CernResponseListener<CernResponse<String>> listener);

    void deprovisioningLogin(IonActivity activity);

    void enforceAuthnState(IonActivity activity);

    void enforceSecurity(IonActivity activity);

    void forceLogin(IonActivity activity, String title, boolean unlocking);

    AuthnState getAuthnState();

    BiometricManager getBiometricManager();

    PinManager getPinManager();

    IonResponseHandler getResponseHandler();

    boolean handleStatus(int statusCode, IonActivity activity);

    boolean initializeAuthSession(IonActivity activity);

    boolean isLoggedIn();

    boolean isLoggedInWithInactivityCheck();

    void lockSession(IonActivity activity);

    void logout(Context context);

    void logoutClientOnly(IonActivity activity);

    AuthnState restoreAuthentication(boolean forcePinIfValid, boolean forceReload);

    void runAuthnLifeCycle(IonAuthnActivity activity, AuthnActivity.State state);

    void setAuthnTrackerState(AuthnState state);

    void setCurrentlyCheckingSecurity(boolean currentlyChecking);

    void setUserActivity(Context context);

    void startLogin(IonActivity activity, String title);

    void startReauthentication(IonActivity activity, String title);

    void startUnlock(IonActivity activity);

    void unlockSession(IonActivity activity, CernResponseListener<CernResponse<JSONObject>> listener);

    void userInitiatedLogout(Context context);
}
