package com.ixravio.ion.request;

import com.android.volley.VolleyError;

/**
 * Callbacks of a {@link CernRequest} built with a listener. A success goes to {@link #onResponse} or, for an empty
 * body, {@link #onNoContent}; a failure goes to {@link #onErrorResponse}; both are followed by
 * {@link #onRequestFinished}. A request held by the common error handling (for a login, an unlock or a retry
 * dialog) reports {@link #onRequestInterrupted}, and {@link #onRequestRestarted} when it is sent again.
 * {@link CernResponseListenerImpl} is a default that only logs.
 *
 * @param <T> the type delivered, usually a {@link CernResponse}
 */
public interface CernResponseListener<T> {

    void onResponse(T response);

    void onNoContent(T response);

    void onErrorResponse(VolleyError error);

    void onRequestFinished();

    void onRequestInterrupted(CernRequest request);

    void onRequestRestarted(CernRequest request);
}
