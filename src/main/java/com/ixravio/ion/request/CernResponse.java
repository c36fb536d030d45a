package com.ixravio.ion.request;

import com.android.volley.NetworkResponse;

import java.util.Map;

/**
 * The result of a {@link CernRequest}: the parsed body together with the raw network response it came from.
 * {@link CernRequest#parseNetworkResponse(NetworkResponse)} fills it in.
 *
 * @param <T> the type of the parsed body
 */
public class CernResponse<T> {

    /**
     * The request that produced this response.
     */
    public CernRequest<T> request;

    /**
     * The raw Volley response, or null when there was none.
     */
    public NetworkResponse response;

    /**
     * The HTTP status code of the response; 0 when there was no response.
     */
    public int statusCode;

    /**
     * The response headers; the same map as {@link NetworkResponse#headers}.
     */
    public Map<String, String> headers;

    /**
     * The parsed body; null for an empty body.
     */
    public T data;
}
