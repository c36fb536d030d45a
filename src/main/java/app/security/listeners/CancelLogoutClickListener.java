/*
 * Dialog button listener that only records a checkpoint event when the user backs out of a logout;
 * it neither dismisses the dialog nor changes any session state itself.
 */
package app.security.listeners;

import android.content.DialogInterface;

import com.ixravio.ion.operations.IonAuthnCheckpointLogger;
import com.ixravio.ion.security.LoginActivity;

public final class CancelLogoutClickListener implements DialogInterface.OnClickListener {

    public final LoginActivity activity;

    public CancelLogoutClickListener(final LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {

        IonAuthnCheckpointLogger.logEvent(activity, "SECURITY_CANCELED_LOGOUT");
    }
}
