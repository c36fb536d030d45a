package app.security.listeners;

import android.content.DialogInterface;

import com.ixravio.ion.security.AccessCodeActivity$2;

/**
 * Cancelling ends the access-code screen through finishWithFail(false).
 */
public final class AccessCodeCancelListener implements DialogInterface.OnClickListener {
    public final AccessCodeActivity$2 owner;

    public AccessCodeCancelListener(AccessCodeActivity$2 owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int i) {
        this.owner.this$0.finishWithFail(false);
    }
}
