/*
 * Runs the client-only logout for an activity whichever dialog button is pressed.
 */
package app.security.listeners;

import android.content.DialogInterface;

import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.authentication.AuthenticationManager;

public final class LogoutClientOnlyListener implements DialogInterface.OnClickListener {
    public final IonActivity activity;

    public LogoutClientOnlyListener(IonActivity ionActivity) {
        this.activity = ionActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The manager comes from the factory on each click, not from a field, so the current
        // instance is used.
        AuthenticationManager.Factory.get().logoutClientOnly(activity);
    }
}
