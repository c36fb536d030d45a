package com.ixravio.ion.webview;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.ClientCertRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.browser.customtabs.CustomTabsIntent;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.security.IonApplication;

import java.net.HttpURLConnection;

/**
 * IonWebViewClient adds connectivity tests and error messages to WebViewClient
 *
 */
public class IonWebViewClient extends WebViewClient {
    public static final String TAG = IonWebViewClient.class.getSimpleName();
    /**
     * A negative value cannot be a real HTTP status, so listeners can tell an unmapped WebView
     * error apart from a server response.
     */
    public static final int UNHANDLED_CONNECTION_ERROR = -215;
    private final Context context;
    private WebViewListenerBase webViewListener;

    public IonWebViewClient(Context context, WebViewListenerBase webViewListener) {
        this.context = context;
        this.webViewListener = webViewListener;
    }

    public WebViewListenerBase getWebViewListener() {
        return webViewListener;
    }

    public void launchURL(String url){
        CustomTabsIntent customTabsIntentToLaunch = new CustomTabsIntent.Builder().build();
        customTabsIntentToLaunch.launchUrl(context, Uri.parse(url));
    }

    @Override
    public void onLoadResource(WebView webView, String url) {
        Logger.d(TAG, "onLoadResource " + url);

        // With no ConnectivityManager or no connected network, every resource request is reported
        // as ERROR_CONNECT, and super is not called.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                super.onLoadResource(webView, url);
                return;
            }
        }

        Logger.d(TAG, "no connectivity, calling onReceivedError");
        onReceivedError(webView, ERROR_CONNECT, "no connection", url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Logger.w(TAG, "onPageFinished");
        if (webViewListener != null) {
            webViewListener.onPageFinished();
        }

        super.onPageFinished(view, url);
    }

    /**
     * Notify the host application that the web browser received an SSL client certificate request.
     * The host application can call the methods of handler provided to respond to the request:
     * Handler.proceed() or Handler.cancel()
     *
     * Default behavior is to cancel
     * @param view WebView that initiated the callback
     * @param request the ClientCertRequest object.
     */
    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        Logger.e(TAG, "onReceivedClientCertRequest");
        super.onReceivedClientCertRequest(view, request);
    }

    /**
     * Report web resource loading error to the host application.
     * Handles network errors in a way that is compatible with JsMessageReceivers metadata response.
     *
     * @param view The WebView that is initiating the callback.
     * @param errorCode The error code corresponding to an ERROR_ constant.
     * @param description A String describing the error.
     * @param failingUrl The url that failed to load.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Logger.w(TAG, "onReceivedError ErrorCode:" + errorCode + " description: " + description + " Failing Url: " + failingUrl);
        // Connection, timeout and host lookup errors are reported as a client timeout
        if (webViewListener != null && (errorCode == ERROR_CONNECT || errorCode == ERROR_TIMEOUT || errorCode == ERROR_HOST_LOOKUP)) {
            webViewListener.onHttpStatusResponse(HttpURLConnection.HTTP_CLIENT_TIMEOUT);
        } else if (webViewListener != null) {
            webViewListener.onHttpStatusResponse(UNHANDLED_CONNECTION_ERROR);
        }

        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        Logger.w(TAG, "onReceivedSslError " + error);
        super.onReceivedSslError(view, handler, error);
    }

    public void setWebViewListener(WebViewListenerBase webViewListener) {
        this.webViewListener = webViewListener;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Logger.d(TAG, "shouldOverrideUrlLoading: " + url);
        // Returning false lets the WebView load the URL itself.
        if (webViewListener == null) { return false; }

        String ionInitializationUrl = IonApplication.getInstance().getBaseUrl();
        // Only URLs outside the base URL prefix may leave the WebView, and only when the listener
        // agrees. A null base URL keeps every link in place.
        if (ionInitializationUrl != null && url != null && !url.startsWith(ionInitializationUrl)) {
            if (webViewListener.shouldOpenExternalLinkInCustomTab(url)) {
                launchURL(url);
                return true;
            }
        }

        return false;
    }
}
