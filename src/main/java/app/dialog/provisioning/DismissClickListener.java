/*
 * Dismisses whichever dialog was clicked, for any button; the shared INSTANCE holds no state, so
 * one object can serve every dialog.
 */
package app.dialog.provisioning;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener {
    public static final DismissClickListener INSTANCE = new DismissClickListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
