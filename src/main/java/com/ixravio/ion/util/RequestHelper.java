package com.ixravio.ion.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.NetworkError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.request.CernRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the requests that failed and wait for the user's retry (failed requests) or for the
 * network to come back (not-connected requests), and classifies Volley errors.
 */
public final class RequestHelper {

    private static final String TAG = RequestHelper.class.getSimpleName();

    private static final List<CernRequest<?>> failedRequests = new ArrayList<>();
    private static final List<CernRequest<?>> notConnectedRequests = new ArrayList<>();

    private RequestHelper() {
        // static methods only
    }

    public static void addFailedRequest(CernRequest<?> request) {
        synchronized (failedRequests) {
            failedRequests.add(request);
        }
    }

    /**
     * Empties the held failed requests and returns them, in the order they failed.
     */
    public static List<CernRequest<?>> clearFailedRequests() {
        synchronized (failedRequests) {
            List<CernRequest<?>> requests = new ArrayList<>(failedRequests);
            failedRequests.clear();
            return requests;
        }
    }

    public static void addNotConnectedRequest(CernRequest<?> request) {
        synchronized (notConnectedRequests) {
            notConnectedRequests.add(request);
        }
    }

    /**
     * Empties the held not-connected requests and returns them, in the order they failed.
     */
    public static List<CernRequest<?>> clearNotConnectedRequests() {
        synchronized (notConnectedRequests) {
            List<CernRequest<?>> requests = new ArrayList<>(notConnectedRequests);
            notConnectedRequests.clear();
            return requests;
        }
    }

    /**
     * Cancels and drops every held request (failed or not connected) whose tag equals the given
     * one, so nothing is resent for a screen or service that is gone.
     */
    public static void cancelPendingFailedRequests(Object tag) {
        if (tag == null) {
            return;
        }
        cancelByTag(failedRequests, tag);
        cancelByTag(notConnectedRequests, tag);
    }

    private static void cancelByTag(List<CernRequest<?>> requests, Object tag) {
        synchronized (requests) {
            Iterator<CernRequest<?>> iterator = requests.iterator();
            while (iterator.hasNext()) {
                CernRequest<?> request = iterator.next();
                if (tag.equals(request.getTag())) {
                    Logger.d(TAG, "Cancelling pending request " + request.getUrl());
                    request.cancel();
                    iterator.remove();
                }
            }
        }
    }

    /**
     * True when the server could not be reached: no connection, a network failure or a timeout.
     */
    public static boolean isCommunicationError(VolleyError error) {
        return error instanceof NetworkError || error instanceof TimeoutError;
    }

    /**
     * True for a server failure (HTTP 5xx). Client errors (4xx), which Volley also reports as
     * ServerError subclasses, are not server errors.
     */
    public static boolean isServerError(VolleyError error) {
        if (error == null) {
            return false;
        }
        if (error.networkResponse != null) {
            return error.networkResponse.statusCode >= 500;
        }
        return error.getClass() == ServerError.class;
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
