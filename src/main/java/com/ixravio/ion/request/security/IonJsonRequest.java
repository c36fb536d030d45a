package com.ixravio.ion.request.security;

import android.content.Context;

import com.android.volley.VolleyError;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.request.CernJsonRequest;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.security.IonCommonResponseHandler;

import java.util.Map;

/**
 * A secured {@link CernJsonRequest}: it carries the security headers and the server session id
 * ({@link IonSecurityRequestHelper}), and its errors go through the app's common handling
 * ({@link IonCommonResponseHandler#handleStatus(com.ixravio.ion.request.CernRequest, VolleyError)}: offline and
 * server error dialogs, login on 401, unlock on 423, logout on 410, ...) before they reach the listener. Only an
 * error the common handling leaves alone is delivered to the listener.
 *
 * @param <T> the class the JSON body is parsed into
 */
public class IonJsonRequest<T> extends CernJsonRequest<T> {
    private static final String TAG = IonJsonRequest.class.getSimpleName();

    /**
     * @param requestName   a name for the request, kept as its description
     * @param method        the HTTP method ({@link com.android.volley.Request.Method})
     * @param url           the URL
     * @param listener      the listener, may be null
     * @param body          the request body, may be null
     * @param responseClass the class the JSON body is parsed into
     * @param context       the context for the common headers
     */
    public IonJsonRequest(final String requestName, final int method, final String url,
                          final CernResponseListener<CernResponse<T>> listener, final byte[] body,
                          final Class<T> responseClass, final Context context) {
        super(method, url, listener, body, responseClass, context);
        setDescription(requestName);
    }

    /**
     * Returns the live header map, with the security headers and the session id of the moment added, so a request
     * that is sent again after a login carries the current session.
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
