package app.security.listeners;

import android.content.DialogInterface;

import com.ixravio.ion.security.AccessCodeActivity$1;

/**
 * Ends the access-code screen through finishWithFail(false).
 */
public final class AccessCodeFailListener implements DialogInterface.OnClickListener {
    public final AccessCodeActivity$1 owner;

    public AccessCodeFailListener(AccessCodeActivity$1 owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int i) {
        this.owner.this$0.finishWithFail(false);
    }
}
