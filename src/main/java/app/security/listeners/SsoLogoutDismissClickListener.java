package app.security.listeners;

import android.app.Dialog;
import android.view.View;

import com.ixravio.ion.security.SSOLogoutActionDialog;

/**
 * An extension of {@link View.OnClickListener} that wraps the given delegate and calls
 * {@link Dialog#cancel()} on {@link SSOLogoutActionDialog#alertDialog} after executing the delegate.
 */
public final class SsoLogoutDismissClickListener implements View.OnClickListener {
    public final View.OnClickListener delegate;

    public SsoLogoutDismissClickListener(final View.OnClickListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onClick(final View v) {
        // A null delegate is skipped; the dialog is still cancelled and cleared either way.
        if (delegate != null) {
            delegate.onClick(v);
        }

        final Dialog alertDialog = SSOLogoutActionDialog.alertDialog;
        if (alertDialog != null && alertDialog.isShowing()) {
            SSOLogoutActionDialog.alertDialog.cancel();
        }
        // Cleared even when the dialog was not showing, so the next click finds null instead of an
        // old dialog.
        SSOLogoutActionDialog.alertDialog = null;
    }
}
