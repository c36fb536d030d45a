/*
 * Wraps a view click listener so that after it runs, the shared logout dialog held in a static
 * field is closed and the field is cleared.
 */
package app.security.listeners;

import android.app.Dialog;
import android.view.View;

import com.ixravio.ion.security.SSOLogoutActionDialog;

public final class ChainedDismissClickListener implements View.OnClickListener {
    public final View.OnClickListener listener;

    public ChainedDismissClickListener(View.OnClickListener onClickListener) {
        this.listener = onClickListener;
    }

    @Override
    public final void onClick(View view) {
        View.OnClickListener onClickListener = this.listener;
        // A null wrapped listener is allowed; only the dismissal steps run then.
        if (onClickListener != null) {
            onClickListener.onClick(view);
        }
        Dialog dialog = SSOLogoutActionDialog.alertDialog;
        // Dismiss is called only when a dialog is stored and on screen.
        if (dialog != null && dialog.isShowing()) {
            SSOLogoutActionDialog.alertDialog.dismiss();
        }
        // The field is cleared even when the dialog was not showing, so a later click finds no
        // dialog to act on.
        SSOLogoutActionDialog.alertDialog = null;
    }
}
