/*
 * Holds no state, so the one shared instance can serve any number of dialogs; each click dismisses
 * the dialog it came from, whatever the button.
 */
package app.security.listeners;

import android.content.DialogInterface;

/**
 * A {@link DialogInterface.OnClickListener} that dismisses the dialog.
 */
public final class DismissDialogOnClickListener implements DialogInterface.OnClickListener {
    public static final DismissDialogOnClickListener INSTANCE = new DismissDialogOnClickListener();

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
    }
}
