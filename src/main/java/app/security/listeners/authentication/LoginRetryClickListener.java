/*
 * Starts a fresh login when a dialog button is clicked, using the activity and login name given at
 * construction. The dialog and the button index are ignored, so every button wired to this
 * listener does the same thing.
 */
package app.security.listeners.authentication;

import android.content.DialogInterface;

import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.authentication.IonAuthenticationManager;

/**
 * Click listener that starts a new login for the given login name.
 */
public final class LoginRetryClickListener implements DialogInterface.OnClickListener {
    public final IonActivity activity;
    public final String loginName;

    public LoginRetryClickListener(IonActivity activity, String loginName) {
        this.activity = activity;
        this.loginName = loginName;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The request code and both flags are fixed, and the stored login name is passed to
        // startLogin unchanged, null included.
        IonAuthenticationManager.startLogin(activity, 201, loginName, false, true);
    }
}
