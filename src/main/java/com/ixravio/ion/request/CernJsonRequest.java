package com.ixravio.ion.request;

import android.content.Context;

import com.android.volley.toolbox.HttpHeaderParser;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
 * Request for parsing JSON data and converting it to a specified class.
 * 
 * @param <T>
 *            The class to which the JSON data will be converted.
 */
@Instrumented
public class CernJsonRequest<T> extends CernRequest<T> {

	/**
	 * The class to use for output type conversion
	 */
	private final Class<T> responseTypeClass;

	/**
	 * Instance of Gson. Not final, to allow for injection
	 */
	private Gson customGsonInstance;

	/**
	 * Constructor for CernJsonRequest.
	 * 
	 * @param url
	 *            The URL to send a GET request to.
	 * @param responseListener
	 *            The listener for the results as mutated by the {@link CernRequest#parseNetworkResponse(com.android.volley.NetworkResponse)} method.
	 * @param responseTypeClass
	 *            The Class to which the JSON result should be converted to. This is used in the Gson fromJson() method.
	 * @param timeoutMs
	 *            How long to wait in milliseconds for each connection from the application to a server. This is used to override the default.
	 * @param maxRetries
	 *            The number of times to retry the connection from the application to the server. This is used to override the default.
	 * @param backoffMultiplier
	 *            The factor by which the timeout will be increased for each request retry. This is used to override the default.
	 */
	public CernJsonRequest(String url, CernResponseListener<CernResponse<T>> responseListener, Class<T> responseTypeClass, Context context, Integer timeoutMs,
			Integer maxRetries, Float backoffMultiplier) {
		// GET constructor, so the request body is always null here.
		this(Request.Method.GET, url, responseListener, null, responseTypeClass, context, timeoutMs, maxRetries, backoffMultiplier);
	}

	/**
	 * Convenience constructor to allow use of default parameters.
	 * 
	 * @param url
	 *            The URL to send a GET request to.
	 * @param responseListener
	 *            The listener for the results as mutated by the {@link CernRequest#parseNetworkResponse(com.android.volley.NetworkResponse)} method.
	 * @param responseTypeClass
	 *            The Class to which the JSON result should be converted to. This is used in the Gson fromJson() method.
	 */
	public CernJsonRequest(String url, CernResponseListener<CernResponse<T>> responseListener, Class<T> responseTypeClass, Context context) {
		this(url, responseListener, responseTypeClass, context, null, null, null);
	}

	/**
	 * Constructor for CernJsonRequest where the Request Method and request body can be customized.
	 * 
	 * @param method
	 *            The Request Method type (@See Request.Method).
	 * @param url
	 *            The URL.
	 * @param responseListener
	 *            The listener for the results as mutated by the {@link CernRequest#parseNetworkResponse(com.android.volley.NetworkResponse)} method.
	 * @param body
	 *            The body for the request.
	 * @param responseTypeClass
	 *            The Class to which the JSON result should be converted to. This is used in the Gson fromJson() method.
	 * @param timeoutMs
	 *            How long to wait in milliseconds for each connection from the application to a server. This is used to override the default.
	 * @param maxRetries
	 *            The number of times to retry the connection from the application to the server. This is used to override the default.
	 * @param backoffMultiplier
	 *            The factor by which the timeout will be increased for each request retry. This is used to override the default.
	 */
	public CernJsonRequest(int method, String url, CernResponseListener<CernResponse<T>> responseListener, byte[] body, Class<T> responseTypeClass,
			Context context, Integer timeoutMs, Integer maxRetries, Float backoffMultiplier) {
		// The header map is created inside the base constructor, so nothing can be put into
		// getHeaders() before this call.
		super(method, url, responseListener, body, context, timeoutMs, maxRetries, backoffMultiplier);

		// There is no default value for Accept; default to JSON
		getHeaders().put(HTTP_ACCEPT_HEADER, HTTP_CONTENT_TYPE_JSON);

		// responseTypeClass is final, so every constructor must end up in one of the two
		// constructors that assign it. The Gson-taking constructors delegate here first and store
		// the Gson afterwards.
		this.responseTypeClass = responseTypeClass;
	}

	/**
	 * Convenience constructor to allow use of custom request method and body and default parameters.
	 * 
	 * @param method
	 *            The Request Method type (@See Request.Method) .
	 * @param url
	 *            The URL.
	 * @param responseListener
	 *            The listener for the results as mutated by the {@link CernRequest#parseNetworkResponse(com.android.volley.NetworkResponse)} method.
	 * @param body
	 *            The body for the request.
	 * @param responseTypeClass
	 *            The Class to which the JSON result should be converted to. This is used in the Gson fromJson() method.
	 */
	public CernJsonRequest(int method, String url, CernResponseListener<CernResponse<T>> responseListener, byte[] body, Class<T> responseTypeClass,
			Context context) {
		// Null timeout, retry and back-off values select the CernRequest defaults of 10 seconds, 3
		// retries and a multiplier of 0.
		this(method, url, responseListener, body, responseTypeClass, context, null, null, null);
	}

	/**
	 * Constructor for CernJsonRequest where the Request Method and request body can be customized.
	 * 
	 * @param method
	 *            The Request Method type (@See Request.Method).
	 * @param url
	 *            The URL.
	 * @param responseListener
	 *            The listener for the results as mutated by the {@link CernRequest#parseNetworkResponse(com.android.volley.NetworkResponse)} method.
	 * @param errorListener
	 *            The listener for any errors encountered as part of the request.
	 * @param body
	 *            The body for the request.
	 * @param responseTypeClass
	 *            The Class to which the JSON result should be converted to. This is used in the Gson fromJson() method.
	 * @param customGsonInstance
	 *            A custom instance of Gson to use for conversion. This can contain custom Gson Adapters.
	 * @param timeoutMs
	 *            How long to wait in milliseconds for each connection from the application to a server. This is used to override the default.
	 * @param maxRetries
	 *            The number of times to retry the connection from the application to the server. This is used to override the default.
	 * @param backoffMultiplier
	 *            The factor by which the timeout will be increased for each request retry. This is used to override the default.
	 */
	public CernJsonRequest(int method, String url, Response.Listener<CernResponse<T>> responseListener, Response.ErrorListener errorListener, byte[] body,
			Class<T> responseTypeClass, Gson customGsonInstance, Context context, Integer timeoutMs, Integer maxRetries, Float backoffMultiplier) {
		// customGsonInstance can only be assigned after this(...) returns, because the this(...)
		// call must be the first statement. The delegated constructor leaves it null until then.
		this(method, url, responseListener, errorListener, body, responseTypeClass, context, timeoutMs, maxRetries, backoffMultiplier);
		this.customGsonInstance = customGsonInstance;
	}

	/**
	 * Constructor for CernJsonRequest where the Request Method and request body can be customized.
	 * 
	 * @param method
	 *            The Request Method type (@See Request.Method).
	 * @param url
	 *            The URL.
	 * @param responseListener
	 *            The listener for the results as mutated by the {@link CernRequest#parseNetworkResponse(com.android.volley.NetworkResponse)} method.
	 * @param errorListener
	 *            The listener for any errors encountered as part of the request.
	 * @param body
	 *            The body for the request.
	 * @param responseTypeClass
	 *            The Class to which the JSON result should be converted to. This is used in the Gson fromJson() method.
	 * @param customGsonInstance
	 *            A custom instance of Gson to use for conversion. This can contain custom Gson Adapters.
	 */
	public CernJsonRequest(int method, String url, Response.Listener<CernResponse<T>> responseListener, Response.ErrorListener errorListener, byte[] body,
			Class<T> responseTypeClass, Gson customGsonInstance, Context context) {
		// Default retry settings, with the given Gson used for conversion.
		this(method, url, responseListener, errorListener, body, responseTypeClass, customGsonInstance, context, null, null, null);
	}

	/**
	 * Constructor for CernJsonRequest where the Request Method and request body can be customized.
	 * 
	 * @param method
	 *            The Request Method type (@See Request.Method).
	 * @param url
	 *            The URL.
	 * @param responseListener
	 *            The listener for the results as mutated by the {@link CernRequest#parseNetworkResponse(com.android.volley.NetworkResponse)} method.
	 * @param errorListener
	 *            The listener for any errors encountered as part of the request.
	 * @param body
	 *            The body for the request.
	 * @param responseTypeClass
	 *            The Class to which the JSON result should be converted to. This is used in the Gson fromJson() method.
	 * @param timeoutMs
	 *            How long to wait in milliseconds for each connection from the application to a server. This is used to override the default.
	 * @param maxRetries
	 *            The number of times to retry the connection from the application to the server. This is used to override the default.
	 * @param backoffMultiplier
	 *            The factor by which the timeout will be increased for each request retry. This is used to override the default.
	 */
	public CernJsonRequest(int method, String url, Response.Listener<CernResponse<T>> responseListener, Response.ErrorListener errorListener, byte[] body,
			Class<T> responseTypeClass, Context context, Integer timeoutMs, Integer maxRetries, Float backoffMultiplier) {
		super(method, url, responseListener, errorListener, body, context, timeoutMs, maxRetries, backoffMultiplier);

		getHeaders().put(HTTP_ACCEPT_HEADER, HTTP_CONTENT_TYPE_JSON);
		this.responseTypeClass = responseTypeClass;
	}

	/**
	 * Convenience constructor to allow use of custom request method and body and default parameters.
	 * 
	 * @param method
	 *            The Request Method type (@See Request.Method).
	 * @param url
	 *            The URL.
	 * @param responseListener
	 *            The listener for the results as mutated by the {@link CernRequest#parseNetworkResponse(com.android.volley.NetworkResponse)} method.
	 * @param errorListener
	 *            The listener for any errors encountered as part of the request.
	 * @param body
	 *            The body for the request.
	 * @param responseTypeClass
	 *            The Class to which the JSON result should be converted to. This is used in the Gson fromJson() method.
	 */
	public CernJsonRequest(int method, String url, Response.Listener<CernResponse<T>> responseListener, Response.ErrorListener errorListener, byte[] body,
			Class<T> responseTypeClass, Context context) {
		// Leaves customGsonInstance null, so each parse builds a new default Gson.
		this(method, url, responseListener, errorListener, body, responseTypeClass, context, null, null, null);
	}

	/**
	 * Convenience constructor to allow use of custom request method and body and default parameters.
	 * 
	 * @param method
	 *            The Request Method type (@See Request.Method) .
	 * @param url
	 *            The URL.
	 * @param responseListener
	 *            The listener for the results as mutated by the {@link CernRequest#parseNetworkResponse(com.android.volley.NetworkResponse)} method.
	 * @param body
	 *            The body for the request.
	 * @param responseTypeClass
	 *            The Class to which the JSON result should be converted to. This is used in the Gson fromJson() method.
	 * @param customGsonInstance
	 *            A custom instance of Gson to use for conversion. This can contain custom Gson Adapters.
	 */
	public CernJsonRequest(int method, String url, CernResponseListener<CernResponse<T>> responseListener, byte[] body, Class<T> responseTypeClass, Gson customGsonInstance, Context context) {
		this(method, url, responseListener, body, responseTypeClass, customGsonInstance, context, null, null, null);
	}

	/**
	 * Constructor for CernJsonRequest where the Request Method and request body can be customized.
	 * 
	 * @param method
	 *            The Request Method type (@See Request.Method).
	 * @param url
	 *            The URL.
	 * @param responseListener
	 *            The listener for the results as mutated by the {@link CernRequest#parseNetworkResponse(com.android.volley.NetworkResponse)} method.
	 * @param body
	 *            The body for the request.
	 * @param responseTypeClass
	 *            The Class to which the JSON result should be converted to. This is used in the Gson fromJson() method.
	 * @param customGsonInstance
	 *            A custom instance of Gson to use for conversion. This can contain custom Gson Adapters.
	 * @param timeoutMs
	 *            How long to wait in milliseconds for each connection from the application to a server. This is used to override the default.
	 * @param maxRetries
	 *            The number of times to retry the connection from the application to the server. This is used to override the default.
	 * @param backoffMultiplier
	 *            The factor by which the timeout will be increased for each request retry. This is used to override the default.
	 */
	public CernJsonRequest(int method, String url, CernResponseListener<CernResponse<T>> responseListener, byte[] body, Class<T> responseTypeClass,
			Gson customGsonInstance, Context context, Integer timeoutMs, Integer maxRetries, Float backoffMultiplier) {
		// Same order as above: delegate first, then store the Gson, which the delegated
		// constructor leaves null.
		this(method, url, responseListener, body, responseTypeClass, context, timeoutMs, maxRetries, backoffMultiplier);
		this.customGsonInstance = customGsonInstance;
	}

	/**
	 * Sets the Gson instance used for conversion.
	 */
	public void setCustomGsonInstance(Gson customGsonInstance) {
		// The field is read only when the response is parsed, so the last value set before parsing
		// is the one used. Setting null goes back to a new default Gson for every parse.
		this.customGsonInstance = customGsonInstance;
	}

	/**
	 * Convert the JSON to the Class type specified for this Request.
	 */
	@Override
	public T parseResponseBody(NetworkResponse response) throws VolleyError {
		T jsonResponse;
		try {
			// Without a custom instance, a fresh default Gson is built for each response. Custom
			// type adapters therefore apply only through customGsonInstance.
			Gson gson = (null != customGsonInstance) ? customGsonInstance : new Gson();
			// If InputStreamReader does not support the charset name it is given, it throws
			// UnsupportedEncodingException, which is reported below as a ParseError.
			InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream(response.data), HttpHeaderParser.parseCharset(response.headers));
			// Gson returns null for an empty body, so a zero-length response is delivered as a
			// success with null data. JSON that does not fit responseTypeClass raises
			// JsonSyntaxException.
			jsonResponse = GsonInstrumentation.fromJson(gson, reader, responseTypeClass);
		}
		catch (UnsupportedEncodingException e) {
			// Both failure kinds become ParseError. parseNetworkResponse then returns
			// Response.error, and the error listener is called instead of the response listener.
			throw new ParseError(e);
		}
		catch (JsonSyntaxException e) {
			throw new ParseError(e);
		}
		return jsonResponse;
	}
}
