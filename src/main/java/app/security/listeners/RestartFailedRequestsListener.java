/*
 * Stateless singleton that puts every failed request back on the application's request queue when
 * a dialog button is pressed.
 */
package app.security.listeners;

import android.content.DialogInterface;

import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.util.RequestHelper;

public final class RestartFailedRequestsListener implements DialogInterface.OnClickListener {
    public static final RestartFailedRequestsListener INSTANCE = new RestartFailedRequestsListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Iterates the batch returned by RequestHelper.clearFailedRequests(); with no failed
        // requests nothing happens.
        for (CernRequest cernRequest : RequestHelper.clearFailedRequests()) {
            // The restart notice is sent only to requests that have a listener and comes before
            // the request is queued again.
            if (cernRequest.getCernResponseListener() != null) {
                cernRequest.getCernResponseListener().onRequestRestarted(cernRequest);
            }
            // Requests without a listener are still re-queued.
            IonApplication.getInstance().getQueue().add(cernRequest);
        }
    }
}
