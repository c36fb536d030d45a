/*
 * Shared stateless dialog button listener that dismisses whichever dialog it is attached to,
 * whatever the button pressed.
 */
package app.security.listeners;

import android.content.DialogInterface;

public final class DismissDialogClickListener implements DialogInterface.OnClickListener {
    public static final DismissDialogClickListener INSTANCE = new DismissDialogClickListener();

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
    }
}
