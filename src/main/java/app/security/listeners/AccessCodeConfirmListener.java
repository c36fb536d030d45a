/*
 * Sends any dialog button press to the access-code activity's submit handler.
 */
package app.security.listeners;

import android.content.DialogInterface;

import com.ixravio.ion.security.AccessCodeActivity;

public final class AccessCodeConfirmListener implements DialogInterface.OnClickListener {
    public final AccessCodeActivity owner;

    public AccessCodeConfirmListener(AccessCodeActivity owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Same submit path as the submit listener; the button index is not checked.
        this.owner.onSubmitClicked();
    }
}
