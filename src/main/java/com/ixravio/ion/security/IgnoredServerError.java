package com.ixravio.ion.security;

import com.android.volley.NetworkResponse;
import com.android.volley.ServerError;

/**
 * A server error the user has already dismissed. It is delivered to held requests so that they
 * fail without the error being handled, and shown, again.
 */
public class IgnoredServerError extends ServerError {

    public IgnoredServerError(NetworkResponse response, Throwable cause) {
        super(response);
        if (cause != null) {
            initCause(cause);
        }
    }
}
