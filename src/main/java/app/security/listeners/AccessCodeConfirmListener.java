package app.security.listeners;

import android.content.DialogInterface;

import com.ixravio.ion.security.AccessCodeActivity$2;

/**
 * Confirming submits the access code through onSubmitClicked.
 */
public final class AccessCodeConfirmListener implements DialogInterface.OnClickListener {
    public final AccessCodeActivity$2 owner;

    public AccessCodeConfirmListener(AccessCodeActivity$2 owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int i) {
        this.owner.this$0.onSubmitClicked();
    }
}
