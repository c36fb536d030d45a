package com.ixravio.ion.operations;

import android.os.Handler;

import com.android.volley.ExecutorDelivery;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.request.CernResponse;

/**
 * A {@link com.android.volley.Delivery} that reports requests and responses that are not Cern types.
 */
public class CheckpointExecutorDelivery extends ExecutorDelivery {
    private static final String TAG = CheckpointExecutorDelivery.class.getSimpleName();

    private static final String BEGIN_CLIENT_REQUEST = "BEGIN_CLIENT_REQUEST";
    private static final String END_CLIENT_REQUEST = "END_CLIENT_REQUEST";
    private static final String CORRELATION_ID = "CorrelationId";
    private static final String IXRAVIO_CORRELATION_ID_HEADER = "Ixravio-Correlation-ID";
    private static final String SERVER_RESPONSE_TIME = "ServerResponseTime";
    private static final String SERVER_RESPONSE_TIME_HEADER = "Server-Response-Time";
    private static final String REQUEST_SUB_EVENT = "RequestSubEvent";

    /**
     * Volley delivers results by posting to this handler, so callbacks run on its thread.
     */
    public CheckpointExecutorDelivery(Handler handler) {
        super(handler);
    }

    /**
     * This method is overridden so that an error is logged when postError is called with a non-CernRequest. Delivery
     * continues either way.
     */
    @Override
    public void postError(Request<?> request, VolleyError error) {
        // isAssignableFrom also accepts subclasses of CernRequest. The request must not be null
        // here.
        if (!CernRequest.class.isAssignableFrom(request.getClass())) {
            Logger.e(TAG, "Attempting to postError for a non-CernRequest");
        }

        // Delivery always continues; the check above only logs.
        super.postError(request, error);
    }

    /**
     * This method is overridden so that we may check that the response object associated with this request is a
     * CernResponse. If not, an error is logged; delivery continues either way.
     */
    @Override
    public void postResponse(Request<?> request, Response<?> response) {
        // A null result is checked first, so getClass is never called on null; a null result
        // counts as a non-CernResponse.
        if (response.result == null || !CernResponse.class.isAssignableFrom(response.result.getClass()) || !CernRequest.class.isAssignableFrom(request.getClass())) {
            Logger.e(TAG, "Attempting to postResponse for a non-CernResponse or non-CernRequest");
        }

        // Delivery always continues; the check above only logs.
        super.postResponse(request, response);
    }
}
