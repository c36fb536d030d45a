/*
 * Dialog button listener that logs the user out through the factory-supplied authentication
 * manager for the activity it was built with; the dialog and the button pressed are ignored.
 */
package app.security.listeners;

import android.content.DialogInterface;

import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.authentication.AuthenticationManager;

public final class AuthenticationLogoutClickListener implements DialogInterface.OnClickListener {
    public final IonActivity activity;

    public AuthenticationLogoutClickListener(final IonActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        AuthenticationManager.Factory.get().logout(activity);
    }
}
