/*
 * Bridges Volley to OkHttp by turning each Volley request into an OkHttp call and the reply into
 * Volley's HttpResponse. The constructor looks up the platform's default X509 trust manager once,
 * but only when an SSL socket factory is given. executeRequest then builds a new client for each
 * request with that factory, the JVM default cookie handler and the request's timeout. It copies
 * headers, sets the method and body through setConnectionParametersForRequest, runs the call
 * synchronously on the calling thread, and copies the response headers one by one.
 */
package com.ixravio.ion.request;

import app.text.TextHelper;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HttpResponse;
import com.ixravio.ion.log.Logger;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.okhttp3.OkHttp3Instrumentation;

import java.io.IOException;
import java.net.CookieHandler;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.JavaNetCookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * A {@link BaseHttpStack} based on {@link OkHttpClient}.
 */
@Instrumented
public class OkHttpStack extends BaseHttpStack {
    private static final String TAG = OkHttpStack.class.getSimpleName();
    private final SSLSocketFactory mSslSocketFactory;
    /**
     * Stays null when no socket factory is given or when no X509 trust manager is found.
     */
    private X509TrustManager trustManager = null;

    public OkHttpStack(final SSLSocketFactory sslSocketFactory) {
        mSslSocketFactory = sslSocketFactory;
        if (mSslSocketFactory != null) {
            final String defaultTrustManagerAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            try {
                final TrustManagerFactory trustManagerFactory = TrustManagerFactory
                        .getInstance(defaultTrustManagerAlgorithm);
                // A null KeyStore makes the factory use the platform's default trusted
                // certificates.
                trustManagerFactory.init((KeyStore) null);
                // The first X509 trust manager found is kept; later ones are ignored.
                for (final TrustManager tm : trustManagerFactory.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        trustManager = (X509TrustManager) tm;
                        break;
                    }
                }
            } catch (final NoSuchAlgorithmException | KeyStoreException e) {
                Logger.d(TAG, TextHelper.newBuilder(
                        "Unable to create Trust Manager when SSL Socket Factory is not null: ")
                        .append(e.getMessage()).toString());
            }
        }
    }

    /**
     * Used for POST, PUT and PATCH. The body's content type comes from the request.
     */
    private static RequestBody createRequestBody(Request request) throws AuthFailureError {
        byte[] body = request.getBody();
        if (body == null) {
            Logger.e(OkHttpStack.class.getSimpleName(),
                    TextHelper.newBuilder("Sending empty body for request method ")
                            .append(request.getMethod())
                            .append(" that requires a body but null was provided")
                            .toString());
            // A null body is logged and replaced by an empty array, so the request is still sent
            // with zero bytes.
            body = new byte[0];
        }
        return RequestBody.create(MediaType.parse(request.getBodyContentType()), body);
    }

    /**
     * Sets the HTTP method and, where the method needs one, the body on the OkHttp request builder.
     *
     * @param builder okhttp3 request builder instance
     * @param request Volley wrapper instance
     * @throws AuthFailureError failed to construct a request body
     */
    private static void setConnectionParametersForRequest(okhttp3.Request.Builder builder, Request<?> request)
            throws AuthFailureError {
        switch (request.getMethod()) {
            // For this legacy method a non-null post body makes it a POST; otherwise the builder
            // keeps OkHttp's default GET.
            case Request.Method.DEPRECATED_GET_OR_POST:
                // Ensure backwards compatibility.
                byte[] postBody = request.getPostBody();
                if (postBody != null) {
                    builder.post(RequestBody.create(MediaType.parse(request.getPostBodyContentType()),
                            postBody));
                }
                break;
            case Request.Method.GET:
                builder.get();
                break;
            case Request.Method.DELETE:
                builder.delete();
                break;
            case Request.Method.POST:
                builder.post(createRequestBody(request));
                break;
            case Request.Method.PUT:
                builder.put(createRequestBody(request));
                break;
            case Request.Method.HEAD:
                builder.head();
                break;
            case Request.Method.OPTIONS:
                // OPTIONS and TRACE are passed with a null body.
                builder.method("OPTIONS", null);
                break;
            case Request.Method.TRACE:
                builder.method("TRACE", null);
                break;
            case Request.Method.PATCH:
                builder.patch(createRequestBody(request));
                break;
            default:
                // Any method code not listed above stops the request before any network call is
                // made.
                throw new IllegalStateException("Unknown method type.");
        }
    }

    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        // A new client is built for every request, so the socket factory, cookie handler and
        // timeout in effect at call time are used.
        final OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();
        if (mSslSocketFactory != null) {
            okHttpClientBuilder.sslSocketFactory(mSslSocketFactory, trustManager);
        }

        // Cookies are only sent and stored when a default handler is set, as
        // CernVolley.initCookies does.
        final CookieHandler cookieHandler = CookieHandler.getDefault();
        if (cookieHandler != null) {
            okHttpClientBuilder.cookieJar(new JavaNetCookieJar(cookieHandler));
        }

        // The single Volley timeout applies to each phase separately: with 2500 ms, connect, read
        // and write may each take up to 2500 ms.
        final long timeoutMillis = request.getTimeoutMs();
        okHttpClientBuilder.connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS);
        okHttpClientBuilder.readTimeout(timeoutMillis, TimeUnit.MILLISECONDS);
        okHttpClientBuilder.writeTimeout(timeoutMillis, TimeUnit.MILLISECONDS);

        final okhttp3.Request.Builder okHttpRequestBuilder = new okhttp3.Request.Builder();
        okHttpRequestBuilder.url(request.getUrl());

        // Headers with null values are skipped. addHeader appends rather than replaces, so a name
        // present in both maps is sent twice.
        final Map<String, String> headers = request.getHeaders();
        for (final String name : headers.keySet()) {
            String value = headers.get(name);
            if (value != null) {
                okHttpRequestBuilder.addHeader(name, value);
            }
        }
        for (final String name : additionalHeaders.keySet()) {
            String value = additionalHeaders.get(name);
            if (value != null) {
                okHttpRequestBuilder.addHeader(name, value);
            }
        }

        // Runs last so the method and body are set after the URL and all headers.
        setConnectionParametersForRequest(okHttpRequestBuilder, request);

        // Request and call are created through the monitoring agent's wrappers so the call can be
        // traced.
        final okhttp3.Request okHttpRequest = OkHttp3Instrumentation
                .build(okHttpRequestBuilder);
        final OkHttpClient okHttpClient = okHttpClientBuilder.build();
        final Call okHttpCall;
        if (!(okHttpClient instanceof OkHttpClient)) {
            okHttpCall = okHttpClient.newCall(okHttpRequest);
        } else {
            okHttpCall = OkHttp3Instrumentation.newCall(okHttpClient, okHttpRequest);
        }
        // Blocks the calling thread until the response headers arrive or a timeout or I/O error
        // throws IOException.
        Response okHttpResponse = okHttpCall.execute();
        Headers responseHeaders = okHttpResponse.headers();
        List<Header> headerList = new ArrayList<>();
        // Headers are copied by index, so repeated header names stay separate entries in their
        // original order.
        for (int i = 0, len = responseHeaders.size(); i < len; i++) {
            final String name = responseHeaders.name(i), value = responseHeaders.value(i);
            headerList.add(new Header(name, value));
        }

        ResponseBody responseBody = okHttpResponse.body();
        // The body is handed over as an unread stream. OkHttp reports -1 when the length is
        // unknown, and the long length is narrowed to int.
        return new HttpResponse(okHttpResponse.code(), headerList, responseBody == null ? -1 : (int) responseBody.contentLength(), responseBody == null ? null : responseBody.byteStream());
    }
}
