package com.ixravio.ion.request.security;

import android.net.Uri;

import com.android.volley.Request;

import java.io.File;
import java.util.Map;

/**
 * One recorded request/response exchange (Gson model), written by {@link RecordingExecutorDelivery} and read back
 * by {@link DiskNetwork} in mock mode.
 * <p>
 * Layout under the records directory: the URL path becomes the folder, the method (plus a hash of the query, if
 * any) the file name, e.g. {@code authn/session/GET} for {@code GET <base>/authn/session}. That file holds this
 * record as JSON; {@code GET.reply} next to it holds the response body as received and {@code GET.request} the
 * request body, when there was one. A later exchange with the same method, path and query replaces the earlier one.
 */
public class ResponseRecord {

    /**
     * Extension of the file holding the response body.
     */
    public static final String REPLY_EXTENSION = ".reply";

    /**
     * Extension of the file holding the request body.
     */
    public static final String REQUEST_EXTENSION = ".request";

    /**
     * HTTP method, e.g. "GET".
     */
    public String method;

    /**
     * The full request URL.
     */
    public String url;

    /**
     * The headers the request was sent with (security headers included).
     */
    public Map<String, String> requestHeaders;

    /**
     * HTTP status code of the response.
     */
    public int statusCode;

    /**
     * Headers of the response.
     */
    public Map<String, String> responseHeaders;

    /**
     * How long the exchange took on the network, in milliseconds.
     */
    public long networkTimeMs;

    /**
     * Returns the record file of a request: {@code <recordsDirectory>/<URL path>/<METHOD>[_<query hash>]}.
     */
    static File getRecordFile(final String recordsDirectory, final Request<?> request) {
        final Uri uri = Uri.parse(request.getUrl());
        final String path = uri.getEncodedPath();
        final File directory = new File(recordsDirectory, path == null ? "" : path);
        String name = getMethodName(request.getMethod());
        final String query = uri.getEncodedQuery();
        if (query != null) {
            name = name + "_" + Integer.toHexString(query.hashCode());
        }
        return new File(directory, name);
    }

    /**
     * Returns the name of a {@link Request.Method}.
     */
    static String getMethodName(final int method) {
        switch (method) {
            case Request.Method.GET:
                return "GET";
            case Request.Method.POST:
                return "POST";
            case Request.Method.PUT:
                return "PUT";
            case Request.Method.DELETE:
                return "DELETE";
            case Request.Method.HEAD:
                return "HEAD";
            case Request.Method.OPTIONS:
                return "OPTIONS";
            case Request.Method.TRACE:
                return "TRACE";
            case Request.Method.PATCH:
                return "PATCH";
            default:
                return "DEPRECATED_GET_OR_POST";
        }
    }
}
