/*
 * Default CernResponseListener whose callbacks only write a debug log line, except
 * onRequestRestarted, which also gives the restarted request a new Ixravio-Correlation-ID.
 */
package com.ixravio.ion.request;

import com.android.volley.VolleyError;
import com.ixravio.ion.log.Logger;

/**
 * A default listener that only logs each callback, so callers
 * need not implement every method.
 *
 */
public class CernResponseListenerImpl<T> implements CernResponseListener<T> {

    /**
     * Log lines are tagged with the interface's simple name, CernResponseListener, not this
     * class's.
     */
    private final static String TAG = CernResponseListener.class.getSimpleName();

    @Override
    public void onErrorResponse(VolleyError error) {
        Logger.d(TAG, "Base class onErrorResponse()");
    }

    @Override
    public void onNoContent(T response) {
        Logger.d(TAG, "Base class onNoContent()");
    }

    @Override
    public void onRequestFinished() {
        Logger.d(TAG, "Base class onRequestFinished()");
    }

    @Override
    public void onRequestInterrupted(CernRequest request) {
        Logger.d(TAG, "Base class onRequestInterrupted()");
    }

    @Override
    public void onRequestRestarted(CernRequest request) {
        Logger.d(TAG, "Base class onRequestRestarted()");
        // A subclass that overrides this method without calling super leaves the restarted request
        // sending its old correlation ID.
        request.regenerateCorrelationId();
    }

    @Override
    public void onResponse(T response) {
        Logger.d(TAG, "Base class onResponse()");
    }
}
