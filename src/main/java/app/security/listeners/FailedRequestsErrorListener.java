/*
 * On a dialog button press, fails every pending failed request with an error that wraps the error
 * captured at construction.
 */
package app.security.listeners;

import android.content.DialogInterface;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.ixravio.ion.security.IgnoredServerError;
import com.ixravio.ion.util.RequestHelper;

public final class FailedRequestsErrorListener implements DialogInterface.OnClickListener {
    public final VolleyError error;

    public FailedRequestsErrorListener(VolleyError volleyError) {
        this.error = volleyError;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        VolleyError volleyError = this.error;
        // Works on the batch returned by RequestHelper.clearFailedRequests(); an empty batch does
        // nothing.
        for (Request request : RequestHelper.clearFailedRequests()) {
            // Canceled requests are skipped, so they receive no error callback.
            if (!request.isCanceled()) {
                // Each request gets its own IgnoredServerError built from the same original
                // response and error.
                request.deliverError(new IgnoredServerError(volleyError.networkResponse, volleyError));
            }
        }
    }
}
