package com.ixravio.ion.request.security;

import android.content.Context;

import com.android.volley.VolleyError;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.request.CernStringRequest;
import com.ixravio.ion.security.IonCommonResponseHandler;

import java.util.Map;

/**
 * A secured {@link CernStringRequest}: the String counterpart of {@link IonJsonRequest}, with the same security
 * headers, session id and error handling.
 */
public class IonStringRequest extends CernStringRequest {
    private static final String TAG = IonStringRequest.class.getSimpleName();

    /**
     * @param requestName a name for the request, kept as its description
     * @param method      the HTTP method ({@link com.android.volley.Request.Method})
     * @param url         the URL
     * @param listener    the listener, may be null
     * @param body        the request body, may be null
     * @param context     the context for the common headers
     */
    public IonStringRequest(final String requestName, final int method, final String url,
                            final CernResponseListener<CernResponse<String>> listener, final byte[] body,
                            final Context context) {
        super(method, url, listener, body, context);
        setDescription(requestName);
    }

    /**
     * Returns the live header map, with the security headers and the session id of the moment added.
     */
    @Override
    public Map<String, String> getHeaders() {
        final Map<String, String> headers = super.getHeaders();
        IonSecurityRequestHelper.addSecurityHeaders(headers);
        return headers;
    }

    @Override
    public void deliverError(final VolleyError error) {
        if (IonCommonResponseHandler.handleStatus(this, error)) {
            Logger.d(TAG, "Error of " + getDescription() + " taken by the common response handling");
        } else {
            super.deliverError(error);
        }
    }
}
