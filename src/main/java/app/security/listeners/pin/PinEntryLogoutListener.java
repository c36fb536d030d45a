/*
 * Logs the user out when a dialog button is clicked by passing the activity given at construction
 * to userInitiatedLogout on the application's authentication manager. It makes the same call as
 * PinEntryDialogLogoutListener.
 */
package app.security.listeners.pin;

import android.content.DialogInterface;

import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonAuthnApplication;

/**
 * PinEntryLogoutListener is a click listener that logs the user out.
 */
public final class PinEntryLogoutListener implements DialogInterface.OnClickListener {

    public final IonActivity activity;

    public PinEntryLogoutListener(IonActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        IonAuthnApplication.getInstance().getAuthenticationManager().userInitiatedLogout(activity);
    }

}
