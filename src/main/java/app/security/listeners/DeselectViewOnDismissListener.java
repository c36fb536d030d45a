package app.security.listeners;

import android.content.DialogInterface;
import android.view.View;

/**
 * A listener that deselects the given {@link View} when the dialog is dismissed.
 */
public final class DeselectViewOnDismissListener implements DialogInterface.OnDismissListener {
    public final View view;

    public DeselectViewOnDismissListener(final View view) {
        this.view = view;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        // Runs on every way the dialog closes, button or cancel, so the row never stays selected.
        view.setSelected(false);
    }
}
