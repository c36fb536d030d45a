package com.ixravio.ion.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

/**
 * Request whose parsed result is a decoded Bitmap. Constructors without a bitmapConfig leave the
 * options null, and BitmapFactory then uses its default decoding options. Null timeout, retry and
 * back-off arguments fall through to the CernRequest defaults.
 */
@Instrumented
public class CernBitmapRequest extends CernRequest<Bitmap> {
    // Only one bitmap is decoded at a time
    private static final Object synchDecodeLock = new Object();
	private static final String TAG = CernBitmapRequest.class.getSimpleName();
    /** Bitmap options to be used when decoding an image */
    private BitmapFactory.Options bitmapOptions;

    /**
     * Constructor to allow a custom bitmap configuration to be specified.
     * @param method
     * @param url
     * @param responseListener
     * @param body
     * @param context
     * @param bitmapConfig
     * @param timeout
     * @param numberRetries
     * @param backOffMultiplier
     */
    public CernBitmapRequest(int method, String url, CernResponseListener<CernResponse<Bitmap>> responseListener,
            byte[] body, Context context, BitmapFactory.Options bitmapConfig,
            Integer timeout, Integer numberRetries, Float backOffMultiplier) {
        super(method, url, responseListener, body, context, timeout, numberRetries, backOffMultiplier);

        bitmapOptions = bitmapConfig;
    }

    /**
     * Constructor to allow a custom bitmap configuration to be specified, using default parameters.
     * @param method
     * @param url
     * @param responseListener
     * @param body
     * @param context
     * @param bitmapConfig
     */
    public CernBitmapRequest(int method, String url, CernResponseListener<CernResponse<Bitmap>> responseListener,
            byte[] body, Context context, BitmapFactory.Options bitmapConfig) {
        this(method, url, responseListener, body, context, bitmapConfig, null, null, null);
    }

    /**
     * Constructor to specify custom parameters.
     * @param method
     * @param url
     * @param responseListener
     * @param body
     * @param context
     * @param timeout
     * @param numberRetries
     * @param backOffMultiplier
     */
    public CernBitmapRequest(int method, String url, CernResponseListener<CernResponse<Bitmap>> responseListener,
            byte[] body, Context context, Integer timeout, Integer numberRetries, Float backOffMultiplier) {
        super(method, url, responseListener, body, context, timeout, numberRetries, backOffMultiplier);
    }

    /**
     * Convenience constructor to use default parameters and allow customization of Request method
     * @param method
     * @param url
     * @param responseListener
     * @param body
     * @param context
     */
    public CernBitmapRequest(int method, String url, CernResponseListener<CernResponse<Bitmap>> responseListener,
            byte[] body, Context context) {
        this(method, url, responseListener, body, context, null, null, null);
    }

    /**
     * Constructor to allow a custom bitmap configuration to be specified.
     * @param method
     * @param url
     * @param listener
     * @param errorListener
     * @param body
     * @param context
     * @param bitmapConfig
     * @param timeout
     * @param numberRetries
     * @param backOffMultiplier
     */
     public CernBitmapRequest(int method, String url, Response.Listener<CernResponse<Bitmap>> listener,
            Response.ErrorListener errorListener, byte[] body, Context context,
            BitmapFactory.Options bitmapConfig, Integer timeout, Integer numberRetries,
            Float backOffMultiplier) {
        super(method, url, listener, errorListener, body, context, timeout, numberRetries, backOffMultiplier);

        bitmapOptions = bitmapConfig;
    }

    /**
     * Constructor to allow a custom bitmap configuration to be specified, using default parameters.
     * @param method
     * @param url
     * @param listener
     * @param errorListener
     * @param body
     * @param context
     * @param bitmapConfig
     */
    public CernBitmapRequest(int method, String url, Response.Listener<CernResponse<Bitmap>> listener,
            Response.ErrorListener errorListener, byte[] body, Context context,
            BitmapFactory.Options bitmapConfig) {
        this(method, url, listener, errorListener, body, context, bitmapConfig, null, null, null);
    }

    /**
     * Constructor to specify custom parameters.
     * @param method
     * @param url
     * @param listener
     * @param errorListener
     * @param body
     * @param context
     * @param timeout
     * @param numberRetries
     * @param backOffMultiplier
     */
    public CernBitmapRequest(int method, String url, Response.Listener<CernResponse<Bitmap>> listener,
            Response.ErrorListener errorListener, byte[] body, Context context,
            Integer timeout, Integer numberRetries, Float backOffMultiplier) {
        super(method, url, listener, errorListener, body, context, timeout, numberRetries, backOffMultiplier);
    }

    /**
     * Convenience constructor to allow customization of request method and use of default parameters.
     * @param method
     * @param url
     * @param listener
     * @param errorListener
     * @param body
     * @param context
     */
    public CernBitmapRequest(int method, String url, Response.Listener<CernResponse<Bitmap>> listener,
            Response.ErrorListener errorListener, byte[] body, Context context) {
        this(method, url, listener, errorListener, body, context, null, null, null);
    }

    /**
     * Decodes the response body into a bitmap; returns null for an empty body.
     */
    @Override
    public Bitmap parseResponseBody(NetworkResponse response) throws VolleyError{
        // A null or zero-length body skips decoding and delivers null data as a success, not as an
        // error.
        if(response.data != null && response.data.length > 0) {
            Bitmap bitMap;
            // The lock is static, so decodes from every CernBitmapRequest instance run one after
            // another and only one image is being decoded at any moment.
            synchronized (synchDecodeLock) {
                try {
                	// An OutOfMemoryError is rethrown as a ParseError so parseNetworkResponse
                	// turns it into Response.error and the error listener is called, instead of an
                	// Error propagating. BitmapFactory returns null for bytes it cannot decode, so
                	// undecodable data still arrives as a success with null data.
                	bitMap = BitmapFactoryInstrumentation.decodeByteArray(response.data, 0, response.data.length, bitmapOptions);
                } catch (OutOfMemoryError e) {
                	throw new ParseError(e);
                }
            }
            return bitMap;
        }
        return null;
    }
    
    /**
     * Returns the same Options instance handed to the decoder, so after parsing its out fields,
     * such as outWidth and outHeight, describe the decoded image. It is null when no bitmapConfig
     * was given.
     */
    public BitmapFactory.Options getOptions() {
    	return bitmapOptions;
    }
}
