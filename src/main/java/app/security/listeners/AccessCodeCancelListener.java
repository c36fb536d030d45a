/*
 * Ends the access-code activity as failed whichever dialog button is pressed.
 */
package app.security.listeners;

import android.content.DialogInterface;

import com.ixravio.ion.security.AccessCodeActivity;

public final class AccessCodeCancelListener implements DialogInterface.OnClickListener {
    public final AccessCodeActivity owner;

    public AccessCodeCancelListener(AccessCodeActivity owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Passes false to finishWithFail; the dialog argument and button index are not used.
        this.owner.finishWithFail(false);
    }
}
