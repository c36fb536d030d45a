/*
 * Volley success callback that sends a parsed response to the request's listener, split between
 * responses with a body and responses without one.
 */
package app.request.response;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;

public final class SuccessResponseForwarder<T> implements Response.Listener<CernResponse<T>> {
    public final CernRequest<T> request;

    public SuccessResponseForwarder(CernRequest<T> cernRequest) {
        this.request = cernRequest;
    }

    @Override
    public final void onResponse(CernResponse<T> cernResponse) {
        CernRequest<T> cernRequest = this.request;
        CernResponseListener cernResponseListener = cernRequest.cernResponseListener;
        // Without a listener the response is dropped, and neither callback nor the finish notice
        // runs.
        if (cernResponseListener != null) {
            NetworkResponse networkResponse = cernResponse.response;
            // A missing network response, null data or a zero-length body all count as empty: data
            // of length 0 goes to onNoContent, while a body of 12 bytes goes to onResponse.
            if (networkResponse == null || networkResponse.data == null || networkResponse.data.length <= 0) {
                cernResponseListener.onNoContent(cernResponse);
            } else {
                cernResponseListener.onResponse(cernResponse);
            }
            // onRequestFinished follows either branch, so a listener sees exactly one content
            // callback and then the finish notice.
            cernRequest.cernResponseListener.onRequestFinished();
        }
    }
}
