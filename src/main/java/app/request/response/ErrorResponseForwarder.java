/*
 * Volley error callback that hands a request's failure to the request's own response listener,
 * followed by a finish notice.
 */
package app.request.response;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.request.CernResponseListener;

public final class ErrorResponseForwarder implements Response.ErrorListener {
    public final CernRequest request;

    public ErrorResponseForwarder(CernRequest cernRequest) {
        this.request = cernRequest;
    }

    @Override
    public final void onErrorResponse(VolleyError volleyError) {
        CernRequest cernRequest = this.request;
        CernResponseListener cernResponseListener = cernRequest.cernResponseListener;
        // With no listener on the request, the error is dropped and no finish notice is sent
        // either.
        if (cernResponseListener != null) {
            cernResponseListener.onErrorResponse(volleyError);
            // The finish notice always comes after the error callback and is read again through
            // the request field.
            cernRequest.cernResponseListener.onRequestFinished();
        }
    }
}
