/*
 * Logs the user out when a dialog button is clicked by calling userInitiatedLogout, with the
 * activity captured at construction, on the application's current authentication manager.
 */
package app.security.listeners.pin;

import android.content.DialogInterface;

import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonAuthnApplication;

/**
 * PinEntryDialogLogoutListener is a click listener that logs the user out.
 */
public final class PinEntryDialogLogoutListener implements DialogInterface.OnClickListener {

    public final IonActivity activity;

    public PinEntryDialogLogoutListener(IonActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // The manager is looked up at click time, not stored.
        IonAuthnApplication.getInstance().getAuthenticationManager().userInitiatedLogout(activity);
    }
}
