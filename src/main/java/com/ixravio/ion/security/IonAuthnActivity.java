/*
 * Base activity for screens that need authentication. On create, start and resume it passes the
 * lifecycle stage to the shared AuthenticationManager, unless the activity is finishing. It keeps
 * an authenticated flag that addRequest can set and that onPause clears. It reads the wizard and
 * override-unlock extras from the launching intent. The onAuthn and onReauthn hooks are empty so
 * subclasses can override them.
 */
package com.ixravio.ion.security;

import android.content.Intent;
import android.os.Bundle;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.security.authentication.AuthenticationManager;

public abstract class IonAuthnActivity extends IonActivity implements AuthnActivity {
    private static final String TAG = IonAuthnActivity.class.getSimpleName();

    /**
     * Boolean extra (default false) requesting the PIN setup wizard.
     */
    public static final String SHOW_PIN_WIZARD_EXTRA = "SHOW_PIN_WIZARD";

    /**
     * Boolean extra (default false) requesting the biometric setup wizard.
     */
    public static final String SHOW_BIOMETRIC_WIZARD_EXTRA = "SHOW_BIOMETRIC_WIZARD";

    /**
     * Boolean extra (default false) that overrides the unlock requirement.
     */
    public static final String OVERRIDE_UNLOCK =
            IonAuthnActivity.class.getName() + ".OVERRIDE_UNLOCK";

    /**
     * Static, so only the first call to isFirstActivityAccess in the process returns true.
     */
    public static boolean isFirstActivityAccessSet = false;
	
    public boolean authenticated = false;

    public boolean authnStart = false;

    public boolean authnCreate = false;

    public boolean ssoTracking = true;

    public boolean showPinWizard = false;

    public boolean showBiometricWizard = false;

    public boolean overrideUnlock = false;

    /**
     * The first call returns true and sets the flag; every later call returns false.
     */
    public static boolean isFirstActivityAccess() {
        boolean firstActivityAccess;
        if (!isFirstActivityAccessSet) {
            firstActivityAccess = true;
            isFirstActivityAccessSet = true;
        } else {
            firstActivityAccess = false;
        }
        return firstActivityAccess;
    }

    private void runAuthnLifeCycle(AuthnActivity.State state) {
        // A finishing activity skips the manager and is only marked unauthenticated.
        if (!isFinishing()) {
            AuthenticationManager authManager = getAuthenticationManager();
            authManager.runAuthnLifeCycle(this, state);
        } else {
            authenticated = false;
        }
    }

    @Override
    public <T,S extends CernRequest<T>> S addRequest(S request) {
        // Once set, authenticated stays true until onPause. If neither check passes, a warning is
        // logged but the request is still queued.
        final boolean isLoggedInWithInactivityCheck = getAuthenticationManager().isLoggedInWithInactivityCheck();
        if (authenticated || isLoggedInWithInactivityCheck) {
            // Set to true to allow validation check for secured request to go through.
            authenticated = true;
        } else {
            Logger.w(TAG, "Adding a secured request to queue but the application is not logged in (with inactivity check).");
        }
        return super.addRequest(request);
    }

    public AuthenticationManager getAuthenticationManager() {
        return AuthenticationManager.Factory.get();
    }

    public boolean getSSOTracking() {
        return ssoTracking;
    }

    public boolean isOverrideUnlock() {
        return overrideUnlock;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Calls onReauthn only for request code 203 with RESULT_OK, then always passes the result
        // on to the superclass.
        if (resultCode == RESULT_OK && (requestCode == 203)) {
            Logger.d(TAG, "OnReauthn");
            onReauthn();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is in place while the base class sets up.
        IonApplication.getInstance().setIsAuthenticatingApplication(true);
        super.onCreate(savedInstanceState);
        // Extras are read after the CREATE stage runs, so showPinWizard, showBiometricWizard and
        // overrideUnlock still hold false during that stage.
        if (getAuthenticationManager() != null) {
            runAuthnLifeCycle(State.CREATE);
        } else {
            throw new IllegalStateException("Authentication manager is null");
        }

        showPinWizard = getIntent().getBooleanExtra(SHOW_PIN_WIZARD_EXTRA, false);
        showBiometricWizard = getIntent().getBooleanExtra(SHOW_BIOMETRIC_WIZARD_EXTRA, false);

        overrideUnlock = getIntent().getBooleanExtra(OVERRIDE_UNLOCK, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        hideSplash();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen drops the authenticated flag and the manager's security-check flag.
        authenticated = false;

        getAuthenticationManager().setCurrentlyCheckingSecurity(false);
    }

    @Override
    public void onResume() {
        // The secure window is enabled before the RESUME stage and before super.onResume runs.
        enableSecureWindow();
        runAuthnLifeCycle(AuthnActivity.State.RESUME);
        super.onResume();
    }

    @Override
    public void onStart() {
        // The START stage runs before super.onStart.
        runAuthnLifeCycle(AuthnActivity.State.START);
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        authnStart = false;
    }

    @Override
    public void onUserInteraction() {
        // User activity is recorded only while the state is LOGGED_IN.
        if (IonAuthnApplication.getInstance().getAuthnState() == AuthnState.LOGGED_IN) {
            getAuthenticationManager().setUserActivity(this);
        }
        super.onUserInteraction();
    }

    @Override
    public void onAuthnCreate() {

    }

    @Override
    public void onAuthnStart() {

    }

    @Override
    public void onAuthnResume() {

    }

    /**
     * Empty hook that onActivityResult calls after a successful result for request code 203.
     */
    public void onReauthn() {

    }

}
