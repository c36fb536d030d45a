/*
 * Sends any dialog button press to the access-code activity's submit handler.
 */
package app.security.listeners;

import android.content.DialogInterface;

import com.ixravio.ion.security.AccessCodeActivity;

public final class AccessCodeSubmitListener implements DialogInterface.OnClickListener {
    public final AccessCodeActivity owner;

    public AccessCodeSubmitListener(AccessCodeActivity owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Same call as the confirm listener, so both buttons lead to one submit path.
        this.owner.onSubmitClicked();
    }
}
