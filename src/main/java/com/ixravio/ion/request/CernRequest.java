package com.ixravio.ion.request;

import android.content.Context;
import android.os.SystemClock;

import com.android.volley.toolbox.HttpHeaderParser;

import app.text.TextHelper;
import app.request.response.ErrorResponseForwarder;
import app.request.response.SuccessResponseForwarder;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixravio.ion.app.AppUtils;
import com.ixravio.ion.log.Logger;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Base request that adds the common Ixravio headers and wraps parsed results in a {@link CernResponse}.
 * 
 * T represents our parameterized type
 */
public abstract class CernRequest<T> extends Request<CernResponse<T>> {

	/**
	 * Ixravio content type header key.
	 */
	public final static String HTTP_CONTENT_TYPE_HEADER = "Content-Type";

	/**
	 * Ixravio accept language header key.
	 */
	public final static String HTTP_ACCEPT_LANGUAGE_HEADER = "Accept-Language";

	/**
	 * Ixravio default encoding.
	 */
	public static final String DEFAULT_ENCODING = "utf-8";

	/**
	 * Ixravio-App-ID header.
	 */
	public static final String IXRAVIO_APP_ID = "Ixravio-App-ID";

	/**
	 * Ixravio-App-Name header.
	 */
	public static final String IXRAVIO_APP_NAME = "Ixravio-App-Name";

	/**
     * Ixravio-App-Version header.
     */
    public static final String IXRAVIO_APP_VERSION = "Ixravio-App-Version";

    /**
     * Ixravio-App-Build header.
     */
    public static final String IXRAVIO_APP_BUILD = "Ixravio-App-Build";

    /**
     * Ixravio-Device-OS header.
     */
    public static final String IXRAVIO_DEVICE_OS = "Ixravio-Device-OS";

    /**
     * Ixravio-Device-Model header.
     */
    public static final String IXRAVIO_DEVICE_MODEL = "Ixravio-Device-Model";

    /**
     * Ixravio-Correlation-ID header.
     */
    public static final String IXRAVIO_CORRELATION_ID = "Ixravio-Correlation-ID";

    /**
     * Ixravio-Time-Zone header.
     */
    public static final String IXRAVIO_TIME_ZONE_HEADER = "Ixravio-Time-Zone";

    /**
     * User-Agent header.
     */
    public static final String USER_AGENT = "User-Agent";



	/**
	 * Ixravio Json content type.
	 */
	public static final String HTTP_CONTENT_TYPE_JSON = "application/json";

	/**
     * Ixravio form content type.
     */
    public static final String HTTP_CONTENT_TYPE_FORM = "application/x-www-form-urlencoded";

	/**
	 * Http request header for accept
	 */
	public static final String HTTP_ACCEPT_HEADER = "Accept";

	/**
	 * Request timeout
	 */
	public static final int HTTP_REQUEST_TIMEOUT_MS = 10 * 1000; // 10 seconds

	/**
	 * Accept header value that matches any content type.
	 */
	private final static String HTTP_ACCEPT_ALL_HEADER_VALUE = "*/*";

	private static final String TAG = CernRequest.class.getSimpleName();

	/**
	 * The request body (used for POST)
	 */
	private final byte[] body;

	/**
	 * The Ixravio response listener, if the request was built with one.
	 */
	public CernResponseListener<CernResponse<T>> cernResponseListener = null;

    /**
     * Catalog description
     */
    private String serviceDescription;

	/**
	 * HTTP request headers
	 */
	private final HashMap<String, String> headers;

	/**
	 * Reference to context to access the resources
	 */
	private final WeakReference<Context> context;

	/**
	 * Indicates if request is a background call
	 */
	private boolean background;

	/**
	 * Interface for canceling request
	 */
	private CancelHandler cancelHandler;

	/**
	 * The listener that receives errors for this request.
	 */
	public Response.ErrorListener errorListener;

	/**
	 * The networkStartTimeMillis for this request.
	 */
	private Long networkStartTimeMillis;

	/**
	 * The priority for this request.
	 */
	private Priority priority = Priority.NORMAL;

	/**
	 * The listener that receives the parsed response for this request.
	 */
	public Response.Listener<CernResponse<T>> responseListener;

    /**
     * User-friendly error message and HTTP code override.
     */
    private final String[] serverErrorMessage = new String[]{"", ""};


	public String getDescription() {
		return serviceDescription;
	}

	public void setDescription(final String serviceDescription) {
		this.serviceDescription = serviceDescription;
	}

	/**
	 * Utility class containing default retry policy values
	 */
	public static class CernDefaultRetryPolicy extends DefaultRetryPolicy {

		/**
		 * Constructor for CernDefaultRetryPolicy
		 */
		public CernDefaultRetryPolicy() {
			// Uses Volley's own DefaultRetryPolicy defaults, not the CernRequest ones.
			super();
		}

		/**
		 * Constructor for CernDefaultRetryPolicy that allows custom values.
		 * 
		 * @param initialTimeoutMs
		 *            How long to wait in milliseconds for each connection from the application to a server.
		 * @param maxNumRetries
		 *            The number of times to retry the connection from the application to the server on failure.
		 * @param backoffMultiplier
		 *            The factor by which the timeout will be increased for each request retry.
		 */
		public CernDefaultRetryPolicy(final int initialTimeoutMs, final int maxNumRetries, final float backoffMultiplier) {
			super(initialTimeoutMs, maxNumRetries, backoffMultiplier);
		}

		/**
		 * Errors that came back with an HTTP status code are not retried.
		 */
		@Override
		public void retry(final VolleyError error) throws VolleyError {
			// An error that carries a response with a positive status code is thrown at once, so
			// HTTP errors such as 404 or 500 are never retried. Timeouts and failures without a
			// response go through the normal retry count.
			if (error != null) {
				NetworkResponse networkResponse = error.networkResponse;
				if (networkResponse != null && networkResponse.statusCode > 0) {
					throw error;
				}
			}
			super.retry(error);
		}
	}

	/**
	 * Constructor.
	 * 
	 * @param method
	 *            the HTTP method to use
	 * @param url
	 *            URL to fetch the string at
	 * @param listener
	 *            Listener to receive the response
	 * @param errorListener
	 *            Error listener, or null to ignore errors
	 * @param body
	 *            The request body
	 * @param context
	 *            The application context
	 * @param timeoutMS
	 *            How long to wait in milliseconds for each connection from the application to a server. This is used to override the default.
	 * @param maxRetries
	 *            The number of times to retry the connection from the application to the server. This is used to override the default.
	 * @param backoffMultiplier
	 *            The factor by which the timeout will be increased for each request retry. This is used to override the default.
	 */
	public CernRequest(int method, String url, Response.Listener<CernResponse<T>> listener, Response.ErrorListener errorListener, byte[] body, Context context, Integer timeoutMS, Integer maxRetries, Float backoffMultiplier) {
		// The Volley base receives errorListener as given, which is null for the
		// CernResponseListener constructors. Delivery uses the errorListener field instead,
		// through deliverError and getErrorListener.
		super(method, url, errorListener);
		this.errorListener = errorListener;
		this.responseListener = listener;

		this.body = body;
		// The context is held weakly so a queued request does not keep it from being collected.
		// getContext() can therefore return null.
		this.context = new WeakReference<Context>(context);

		// Each request gets its own header map, and so its own Ixravio-Correlation-ID.
		this.headers = CernRequest.commonHeaders(context);

		// Defaults are 10000 ms, 3 retries and a multiplier of 0. Volley adds timeout × multiplier
		// to the timeout on each retry, so with 0 every attempt waits 10000 ms and up to 4
		// attempts are made. With 1.0 the waits would be 10000, 20000, 40000 and 80000 ms.
		this.setRetryPolicy(new CernDefaultRetryPolicy(timeoutMS != null ? timeoutMS : HTTP_REQUEST_TIMEOUT_MS, maxRetries != null ? maxRetries
				: 3, backoffMultiplier != null ? backoffMultiplier : 0.0F));

		// Only GET responses may go to the Volley cache; any other method turns caching off.
		if (Method.GET != method) {
			this.setShouldCache(false);
		}
	}

	/**
	 * Convenience constructor using the default retry parameters.
	 */
	public CernRequest(int method, String url, Response.Listener<CernResponse<T>> listener, Response.ErrorListener errorListener, byte[] body, Context context) {
		this(method, url, listener, errorListener, body, context, null, null, null);
	}

	/**
	 * Constructor taking a {@link CernResponseListener}; the Volley listeners forward to this request.
	 */
	public CernRequest(int method, String url, CernResponseListener<CernResponse<T>> cernResponseListener, byte[] body, Context context, Integer timeoutMS, Integer maxRetries, Float backoffMultiplier) {
		// `this` cannot appear in the arguments of a this(...) call, so the forwarders that need
		// this request are installed afterwards, replacing the nulls passed up.
		this(method, url, null, null, body, context, timeoutMS, maxRetries, backoffMultiplier);
		errorListener = new ErrorResponseForwarder(this);
		responseListener = new SuccessResponseForwarder<>(this);
		this.cernResponseListener = cernResponseListener;
	}

	/**
	 * Convenience constructor taking a {@link CernResponseListener} and using the default retry parameters.
	 */
	public CernRequest(int method, String url, CernResponseListener<CernResponse<T>> listener, byte[] body, Context context) {
		this(method, url, listener, body, context, null, null, null);
	}

	/**
	 * Create common HTTP headers for this platform
	 * 
	 * @param context
	 * @return Map of HTTP headers.
	 */
	public static HashMap<String, String> commonHeaders(final Context context) {
		final HashMap<String, String> headers = new HashMap<String, String>();

		// Accept defaults to any type; subclasses and addHeader may replace it.
		headers.put(HTTP_ACCEPT_HEADER, HTTP_ACCEPT_ALL_HEADER_VALUE);
		headers.put(HTTP_ACCEPT_LANGUAGE_HEADER, getAcceptLanguage());
		// For example, SDK_INT 30 gives "Android 30".
		headers.put(IXRAVIO_DEVICE_OS, String.format(Locale.getDefault(), "Android %d", android.os.Build.VERSION.SDK_INT));
		headers.put(IXRAVIO_DEVICE_MODEL, android.os.Build.MODEL);
		headers.put(IXRAVIO_CORRELATION_ID, UUID.randomUUID().toString());
		headers.put(IXRAVIO_TIME_ZONE_HEADER, Calendar.getInstance().getTimeZone().getID());

		// Values that need a Context are only added when one is given.
		if (null != context) {
			headers.put(IXRAVIO_APP_VERSION, AppUtils.getAppVersionString(context));
			headers.put(IXRAVIO_APP_BUILD, AppUtils.getBuildDate(context));
			headers.put(USER_AGENT, getUserAgent(context));
			String packageName = context.getPackageName();
			headers.put(IXRAVIO_APP_ID, packageName);
			// if appkey exists in AppUtils then use it for Ion.  otherwise,
			// just use name of the app.
			headers.put(IXRAVIO_APP_NAME, (null != AppUtils.getAppkey()) ? AppUtils.getAppkey() : AppUtils.getAppName(context));
		}
		return headers;
	}

	/**
	 * Get a standard format for the Accept Language.
	 * 
	 * @return the string for the Accept Language
	 */
	private static String getAcceptLanguage() {
		final Locale locale = Locale.getDefault();
		final String lang = locale.getLanguage();
		// For a default locale of en_US this yields "en-US, en;q=0.8, *;q=0.7".
		return lang + "-" + locale.getCountry() + ", " + lang + ";q=0.8, *;q=0.7";
	}

	/**
     * Get a standard format for the User Agent for Ion as well as the Application using Ion.
     * 
     * @param context
     *        the application context
     * @return string of the User Agent
     */
    private static String getUserAgent(final Context context) {
        int versionCode = AppUtils.getVersionCode(context);
        String packageName = context.getPackageName();

        // For example, package com.example.app with version code 42 gives "com.example.app/42".
        return packageName + "/" + versionCode;
    }

	public abstract T parseResponseBody(NetworkResponse response) throws VolleyError;

	/**
	 * Adds or replaces a request header.
	 */
	public void addHeader(final String headerName, final String headerValue) {
		// Null names and values are rejected here because HashMap would otherwise store them. An
		// existing header with the same name is overwritten.
		if (headerName == null) {
			throw new IllegalArgumentException("headerName was null");
		}
		if (headerValue == null) {
			throw new IllegalArgumentException("headerValue was null");
		}
		headers.put(headerName, headerValue);

	}

	@Override
	public void addMarker(final String tag) {
		super.addMarker(tag);

		// These are Volley's markers for a dispatcher taking the request and for the HTTP exchange
		// completing. elapsedRealtime is monotonic, so wall-clock changes do not affect it.
		// networkStartTimeMillis stays null until the first marker arrives.
		if ("network-queue-take".equals(tag)) {
			networkStartTimeMillis = SystemClock.elapsedRealtime();
			Logger.d(TAG, TextHelper.newBuilder("Network start time ").append(networkStartTimeMillis).toString());
		}
		else if ("network-http-complete".equals(tag)) {
			Logger.d(TAG, TextHelper.newBuilder("Network end time ").append(SystemClock.elapsedRealtime()).toString());
		}
	}

	/**
	 * Mark this request as canceled. If there is something to cancel the request, call that too.
	 */
	@Override
	public void cancel() {
		// With no handler the request is always cancelled. With a handler, Volley's cancel flag is
		// set only when the handler returns true.
		if (cancelHandler == null || cancelHandler.cancel(this)) {
			super.cancel();
		}
	}

	@Override
	public void deliverError(final VolleyError error) {
		// The listener may be null, since the constructors and setter accept null, and the error
		// is then dropped.
		if (errorListener != null) {
			errorListener.onErrorResponse(error);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] getBody() {
		return body;
	}

	/**
	 * Returns the Ixravio response listener of this request.
	 * 
	 * @return CernResponseListerner
	 */
	public CernResponseListener<CernResponse<T>> getCernResponseListener() {
		return cernResponseListener;
	}

	/**
	 * Returns the {@link Context} that was used to construct this {@link CernRequest}.
	 * 
	 * @return The {@link Context} that was used to construct this {@link CernRequest} .
	 */
	public Context getContext() {
		// Null once the context has been collected.
		return context.get();
	}

	/**
	 * Get the error listener associated for the request.
	 * 
	 * @return the error listener.
	 */
	@Override
	public Response.ErrorListener getErrorListener() {
		return errorListener;
	}

	@Override
	public Map<String, String> getHeaders() {
		// Returns the live map, not a copy; changes made through it are what Volley sends.
		return headers;
	}

	public Long getNetworkStartTimeMillis() {
		return networkStartTimeMillis;
	}

	@Override
	public Priority getPriority() {
		return priority;
	}

	public Response.Listener<CernResponse<T>> getResponseListener() {
		return responseListener;
	}

    /**
     * Returns a full clone of the current error handling values.
     * 
     * @return
     *         Cloned copy of the values
     *         String[0] = User-friendly error message
     *         String[1] = HTTP code (blank if there was one for override the User-friendly error message)
     */
    public String[] getServerErrorMessage() {
        // Returns a copy, so callers cannot change the stored values through the returned array.
        return serverErrorMessage.clone();
    }

	/**
	 * Returns true if background call
	 * 
	 * @return True is a background call
	 */
	public boolean isBackground() {
		return background;
	}

    /**
     * {@inheritDoc}
     */
	@Override
	public Response<CernResponse<T>> parseNetworkResponse(final NetworkResponse response) {
		// parseResponseBody is called even when response is null, so implementations receive that
		// null.
		final CernResponse<T> result = new CernResponse<T>();
		result.request = this;
		result.response = response;

		if (null != response) {
			result.statusCode = response.statusCode;
			result.headers = response.headers;

			// result.headers is the same map as response.headers, so removing Cache-Control
			// affects both. It happens before parseCacheHeaders(response) is called at the end of this
			// method.
			if ((result.headers != null) && (shouldCache()) && (getMethod() == Method.GET)) {
				response.headers.remove("Cache-Control");
			}
		}

		try {
			result.data = parseResponseBody(response);
		}
		catch (VolleyError e) {
			// A parse failure is returned as an error response, so deliverError runs instead of
			// deliverResponse.
			return Response.error(e);
		}

		final Cache.Entry cacheEntry = (response == null) ? null : HttpHeaderParser.parseCacheHeaders(response);
		return Response.success(result, cacheEntry);
	}

	/**
	 * Creates an updated Correlation ID the first time a request is restarted.
	 */
	public void regenerateCorrelationId() {
		// Each call overwrites the previous ID with a new random UUID.
		headers.put(IXRAVIO_CORRELATION_ID, UUID.randomUUID().toString());
	}

	/**
	 * Set the background flag
	 * 
	 * @param background
	 *            Set the background flag. True indicates background call
	 */
	public void setBackground(final boolean background) {
		this.background = background;
	}

	/**
	 * Set a handler to clean up when cancelling long running tasks.
	 * 
	 * @param cancelHandler
	 *            Cleaning up the request, if any
	 */
	public void setCancelHandler(final CancelHandler cancelHandler) {
		this.cancelHandler = cancelHandler;
	}

	/**
     * Sets the error listener, overriding the one given in the constructor.
     * 
     * @param errorListener
     *            the listener to set
	 */
	public void setErrorListener(final Response.ErrorListener errorListener) {
		this.errorListener = errorListener;
	}

	public void setPriority(Priority priority) {
		this.priority = priority;
	}

	public void setResponseListener(final Response.Listener<CernResponse<T>> responseListener) {
		this.responseListener = responseListener;
	}

    /**
     * Set the error handling values.
     * 
     * @param errorMessage
     *            User-friendly error message
     * @param overrideHttpCode
     *            Message to override the HTTP status code and display the given status message instead. A blank value will show status code.
     */
    public void setServerErrorMessage(String errorMessage, String overrideHttpCode) {
        // Index 0 holds the message and index 1 the status override, matching
        // getServerErrorMessage.
        serverErrorMessage[0] = errorMessage;
        serverErrorMessage[1] = overrideHttpCode;
    }

	@Override
	public void deliverResponse(final CernResponse<T> response) {
		if (responseListener != null) {
			responseListener.onResponse(response);
		}
	}

}
