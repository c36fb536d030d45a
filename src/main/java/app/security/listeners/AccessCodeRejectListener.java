/*
 * Ends the access-code activity as failed whichever dialog button is pressed.
 */
package app.security.listeners;

import android.content.DialogInterface;

import com.ixravio.ion.security.AccessCodeActivity;

public final class AccessCodeRejectListener implements DialogInterface.OnClickListener {
    public final AccessCodeActivity owner;

    public AccessCodeRejectListener(AccessCodeActivity owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The dialog and button index are not used; only the owner activity is acted on.
        this.owner.finishWithFail(false);
    }
}
