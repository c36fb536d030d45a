/*
 * Ends the access-code activity as failed whichever dialog button is pressed.
 */
package app.security.listeners;

import android.content.DialogInterface;

import com.ixravio.ion.security.AccessCodeActivity;

public final class AccessCodeFailListener implements DialogInterface.OnClickListener {
    public final AccessCodeActivity owner;

    public AccessCodeFailListener(AccessCodeActivity owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Same call and argument as the cancel and reject listeners, so these three behave the
        // same way.
        this.owner.finishWithFail(false);
    }
}
