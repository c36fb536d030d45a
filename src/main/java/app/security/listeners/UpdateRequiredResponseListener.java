package app.security.listeners;

import android.content.DialogInterface;

import com.android.volley.Response;
import com.ixravio.ion.apiclient.versioning.VersioningResponse;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.VersionChecker;

/**
 * A response listener that presents a modal dialog indicating that an update is required.
 */
public final class UpdateRequiredResponseListener implements Response.Listener<CernResponse<VersioningResponse>> {
    /**
     * Activity used both to hide the progress dialog and to host the update-required dialog.
     */
    public final IonActivity activity;
    public final DialogInterface.OnClickListener cancelListener;

    public UpdateRequiredResponseListener(final IonActivity activity, final DialogInterface.OnClickListener cancelListener) {
        this.activity = activity;
        this.cancelListener = cancelListener;
    }

    @Override
    public void onResponse(final CernResponse<VersioningResponse> response) {
        // Dialogs can be null; the progress dialog is hidden only when they exist, so the update
        // dialog is never skipped.
        if (activity.getDialogs() != null) {
            activity.getDialogs().hideProgressDialog();
        }

        // Creating the dialog to be shown
        // passing in the cancelListener.
        // sending in false which indicates that this dialog is not optional.
        // We don't want the user to be able to cancel this dialog.
        VersionChecker.showUpdateRequiredDialog(activity, activity, false, response.data,
                cancelListener).setCancelable(false);
    }
}
