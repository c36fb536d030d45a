/*
 * Request that decodes the response body into a String using the charset named in the response
 * headers. Every constructor chains down to one of the two CernRequest forms: one takes a Volley
 * listener pair, the other a CernResponseListener. Null timeout, retries and backoff let
 * CernRequest apply its defaults of 10 seconds, 3 retries and multiplier 0. The URL-only forms
 * send a GET with no body.
 */
package com.ixravio.ion.request;

import android.content.Context;

import com.android.volley.toolbox.HttpHeaderParser;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class CernStringRequest extends CernRequest<String> {

	public CernStringRequest(int method, String url, Response.Listener<CernResponse<String>> listener, Response.ErrorListener errorHandler, byte[] data, Context context,
							 Integer timeout, Integer numberRetries, Float backOffMultiplier) {
		super(method, url, listener, errorHandler, data, context, timeout, numberRetries, backOffMultiplier);
	}

	public CernStringRequest(int method, String url, Response.Listener<CernResponse<String>> listener, Response.ErrorListener errorHandler, byte[] data, Context context) {
		this(method, url, listener, errorHandler, data, context, null, null, null);
	}

	public CernStringRequest(int method, String url, CernResponseListener<CernResponse<String>> responseListener, byte[] body, Context context, Integer timeout, Integer numberRetries, Float backOffMultiplier) {
		super(method, url, responseListener, body, context, timeout, numberRetries, backOffMultiplier);
	}

	public CernStringRequest(int method, String url, CernResponseListener<CernResponse<String>> responseListener, byte[] body, Context context) {
		this(method, url, responseListener, body, context, null, null, null);
	}

	public CernStringRequest(String url, Response.Listener<CernResponse<String>> stringResponseListener, Response.ErrorListener errorHandler, Context context) {
		this(url, stringResponseListener, errorHandler, context, null, null, null);
	}

	public CernStringRequest(String url, Response.Listener<CernResponse<String>> stringResponseListener, Response.ErrorListener errorHandler, Context context,
							 Integer timeout, Integer numberRetries, Float backOffMultiplier) {
		// CernRequest turns caching off for every method except GET, so this form keeps Volley's
		// default caching.
		this(Request.Method.GET, url, stringResponseListener, errorHandler, null, context, timeout, numberRetries, backOffMultiplier);
	}

	public CernStringRequest(String url, CernResponseListener<CernResponse<String>> responseListener, Context context) {
		this(url, responseListener, context, null, null, null);
	}

	public CernStringRequest(String url, CernResponseListener<CernResponse<String>> responseListener, Context context, Integer timeout, Integer numberRetries, Float backOffMultiplier) {
		this(Request.Method.GET, url, responseListener, null, context, timeout, numberRetries, backOffMultiplier);
	}

	/**
	 * Unlike the JSON and bitmap requests, this never throws VolleyError, and a null response.data
	 * makes the String constructor throw.
	 */
	@Override
	public String parseResponseBody(NetworkResponse response) {
		String parsed;
		try {
			// When Content-Type names no charset, Volley's header parser returns its own default
			// charset name.
			parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
		} catch (UnsupportedEncodingException e) {
			// An unknown charset name falls back to the platform default charset rather than
			// failing the request.
			parsed = new String(response.data, Charset.defaultCharset());
		}
		return parsed;
	}
}
