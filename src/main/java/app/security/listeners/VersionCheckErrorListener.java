/*
 * Handles a failed version check by logging the error and showing an error dialog with two
 * choices: log out, or run the version check again with the original click listener.
 */
package app.security.listeners;

import android.content.DialogInterface;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.VersionChecker;

public final class VersionCheckErrorListener implements Response.ErrorListener {
    public final IonActivity activity;
    public final DialogInterface.OnClickListener listener;

    public VersionCheckErrorListener(IonActivity ionActivity, DialogInterface.OnClickListener onClickListener) {
        this.activity = ionActivity;
        this.listener = onClickListener;
    }

    @Override
    public final void onErrorResponse(VolleyError volleyError) {
        IonActivity ionActivity = this.activity;
        // Both values are copied to locals so the retry lambda captures them, not this listener.
        DialogInterface.OnClickListener onClickListener = this.listener;
        // The error is logged before any dialog is shown.
        CernVolley.logVolleyError("error checking version", volleyError);
        // On retry, the dialog and button index from that press are passed on with the activity
        // and the listener given at construction.
        DialogInterface.OnClickListener retryListener = (dialog, which) -> VersionChecker.retryVersionCheck(ionActivity, onClickListener, dialog, which);
        // A new logout listener is built for each error, bound to the same activity.
        ionActivity.getDialogs().showVolleyError(volleyError, new VersionCheckLogoutListener(ionActivity), retryListener);
    }
}
