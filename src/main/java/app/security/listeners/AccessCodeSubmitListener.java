package app.security.listeners;

import android.content.DialogInterface;

import com.ixravio.ion.security.AccessCodeActivity$1;

/**
 * Submits the access code through the owning activity's onSubmitClicked.
 */
public final class AccessCodeSubmitListener implements DialogInterface.OnClickListener {
    public final AccessCodeActivity$1 owner;

    public AccessCodeSubmitListener(AccessCodeActivity$1 owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int i) {
        this.owner.this$0.onSubmitClicked();
    }
}
