package app.security.listeners;

import android.content.DialogInterface;

import com.ixravio.ion.security.AccessCodeActivity$1;

/**
 * Same outcome as the fail listener: finishWithFail(false) on the access-code activity.
 */
public final class AccessCodeRejectListener implements DialogInterface.OnClickListener {
    public final AccessCodeActivity$1 owner;

    public AccessCodeRejectListener(AccessCodeActivity$1 owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int i) {
        this.owner.this$0.finishWithFail(false);
    }
}
