/*
 * Handles a dialog button press by closing the dialog and, when the owning activity is a login
 * screen, ending it with a retry result.
 */
package app.dialog.provisioning;

import android.content.DialogInterface;

import com.ixravio.ion.security.AccessCodeActivity;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.LoginActivity;
import com.ixravio.ion.security.SSOLoginActivity;

public final class ResultOnLoginClickListener implements DialogInterface.OnClickListener {
    public final IonActivity activity;

    public ResultOnLoginClickListener(IonActivity ionActivity) {
        this.activity = ionActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        IonActivity ionActivity = this.activity;
        // The dialog is dismissed for every activity type, before the login check.
        dialog.dismiss();
        // Only the two login activity types report back; any other activity keeps running and only
        // the dialog closes.
        if ((ionActivity instanceof LoginActivity) || (ionActivity instanceof SSOLoginActivity)) {
            // Hands back RESULT_RETRY with the activity's own launch intent as the result data, so
            // the caller receives the same extras it sent.
            ionActivity.setResult(AccessCodeActivity.RESULT_RETRY, ionActivity.getIntent());
            ionActivity.finish();
        }
    }
}
