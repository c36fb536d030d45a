package com.ixravio.ion.request;

import android.content.Context;

import com.android.volley.toolbox.HttpHeaderParser;

import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.ResponseDelivery;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.BasicNetwork;
import com.ixravio.ion.log.Logger;

import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.nio.charset.Charset;

import javax.net.ssl.SSLSocketFactory;

/**
 * Utility class for creating a {@link RequestQueue} with a memory cache and persistent cookies.
 */
public final class CernVolley {
    private static final String TAG = CernVolley.class.getSimpleName();

    /**
     * Shared by every queue; it is also installed as the JVM-wide CookieHandler, which OkHttpStack
     * reads on each request.
     */
    public static CookieManager cookieManager;

    private CernVolley() {
    }

    /**
     * Number of network dispatcher threads used when a custom delivery is given.
     */
    private static final int DEFAULT_NETWORK_THREAD_POOL_SIZE = 4;

    /**
     * Removes the session cookies from the cookie store, creating the cookie manager first
     * if it does not exist yet.
     *
     * @param context current
     *                context
     */
    public static synchronized void clearSessionCookie(Context context) {
        // Created lazily here as well as in initCookies, so clearing works even when no queue was
        // built yet.
        if (cookieManager == null) {
            cookieManager = new CookieManager(new PersistentCookieStore(context),
                    CookiePolicy.ACCEPT_ALL);
            CookieHandler.setDefault(cookieManager);
        }
        final CookieStore cookieStore = cookieManager.getCookieStore();
        // Any cookie whose name merely begins with the prefix is removed, so differently suffixed
        // session cookies all go.
        for (final URI uri : cookieStore.getURIs()) {
            for (final HttpCookie cookie : cookieStore.get(uri)) {
                if (cookie.getName().startsWith("_ion_server_session")) {
                    cookieStore.remove(uri, cookie);
                }
            }
        }
        // Second pass over every stored cookie removes, with a null URI, prefixed cookies the
        // per-URI pass left behind.
        for (HttpCookie cookie : cookieStore.getCookies()) {
            if (cookie.getName().startsWith("_ion_server_session")) {
                cookieStore.remove(null, cookie);
            }
        }
    }

    /**
     * try to get a calculated default cookie manager (or create one)
     *
     * @param context the context
     */
    public static synchronized void initCookies(Context context) {
        initCookies(context, null);
    }

    /**
     * A null error, an error without a response, and an error with a response are logged in three
     * different shapes.
     */
    public static void logVolleyError(String message, VolleyError error) {
        if (error == null) {
            Logger.w(TAG, message + ". null VolleyError");
            return;
        }

        if (error.networkResponse == null) {
            Logger.w(TAG, message, error);
            return;
        }

        String statusLinePhrase = "";
        if (error.networkResponse.headers != null) {
            // Map lookup yields null when the header is absent, and the format below then prints
            // "null".
            statusLinePhrase = error.networkResponse.headers.get("StatusLineReason");
        }
        String body = "";
        if (error.networkResponse.data != null) {
            if (error.networkResponse.headers != null) {
                try {
                    // The charset is taken from the response headers; an unsupported name falls
                    // back to the platform default.
                    body = new String(error.networkResponse.data,
                            HttpHeaderParser.parseCharset(error.networkResponse.headers));
                } catch (UnsupportedEncodingException e) {
                    body = new String(error.networkResponse.data, Charset.defaultCharset());
                }
            } else {
                body = new String(error.networkResponse.data, Charset.defaultCharset());
            }
        }

        Logger.w(TAG, String.format("%s statusCode: %s%n statusLine: %s%n body: %s%n",
                message, error.networkResponse.statusCode, statusLinePhrase, body), error);
    }

    /**
     * Creates a default instance of the worker pool and calls {@link RequestQueue#start()} on it.
     *
     * @param context a {@link Context} used to set up the cookie store.
     * @param delivery the response delivery, or null for the default one
     * @param sslSocketFactory the ssl socket factory
     * @return A started {@link RequestQueue} instance.
     */
    public static RequestQueue newRequestQueue(Context context, SSLSocketFactory sslSocketFactory,
                                               ResponseDelivery delivery) {
        // The queue runs on a DelaySimulatingStack built over the given factory; the factory may
        // be null.
        return newRequestQueue(context, delivery, new DelaySimulatingStack(sslSocketFactory));
    }

    /**
     * Sets up the cookie manager and creates a started request queue on the given stack.
     */
    public static RequestQueue newRequestQueue(Context context, ResponseDelivery delivery,
                                               BaseHttpStack stack) {
        // Cookies must be set up before any request, because OkHttpStack picks up the default
        // CookieHandler per request.
        initCookies(context);
        BasicNetwork network = new BasicNetwork(stack);

        RequestQueue queue;
        // Null delivery leaves Volley's own thread count and delivery; a custom delivery gets 4
        // dispatcher threads explicitly.
        if (delivery == null) {
            queue = new RequestQueue(new MemoryCache(), network);
        } else {
            queue = new RequestQueue(new MemoryCache(), network,
                    DEFAULT_NETWORK_THREAD_POOL_SIZE, delivery);
        }
        // The queue is already running when returned; the caller owns stopping it.
        queue.start();

        return queue;
    }

    /**
     * A given manager always replaces the current one and becomes the default; null keeps an
     * existing manager or creates one.
     */
    public static synchronized void initCookies(Context context, CookieManager manager) {
        if (manager != null) {
            cookieManager = manager;
            CookieHandler.setDefault(cookieManager);
        } else if (cookieManager == null) {
            cookieManager = new CookieManager(new PersistentCookieStore(context),
                    CookiePolicy.ACCEPT_ALL);
            CookieHandler.setDefault(cookieManager);
        }
    }
}
