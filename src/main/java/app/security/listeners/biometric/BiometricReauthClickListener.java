/*
 * Starts reauthentication when a dialog button is clicked. It uses the authentication manager that
 * the factory returns at click time rather than one captured earlier.
 */
package app.security.listeners.biometric;

import android.content.DialogInterface;

import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.security.authentication.biometrics.BiometricAuthenticationActivity;

/**
 * Click listener that starts reauthentication from the biometric authentication activity.
 */
public final class BiometricReauthClickListener implements DialogInterface.OnClickListener {

    public final BiometricAuthenticationActivity activity;

    public BiometricReauthClickListener(BiometricAuthenticationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The second argument is always null, and neither the dialog nor the button index is used.
        AuthenticationManager.Factory.get().startReauthentication(activity, null);
    }
}
