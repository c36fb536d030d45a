package com.ixravio.ion.webview;

import com.ixravio.ion.log.Logger;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

/**
 * Default listener of an {@link IonWebView}: it tracks whether the current load succeeded, shows the
 * host view's error panel when a page cannot be reached and hides the loading overlay when a page
 * finishes. Subclasses override the callbacks for their own error handling.
 */
public class WebViewListenerBase {
    private static final String TAG = WebViewListenerBase.class.getSimpleName();

    /**
     * Held weakly so the listener does not keep a destroyed view alive.
     */
    private WeakReference<IonWebView> hostView;

    /**
     * True until an error is reported for the current load; reset before each load.
     */
    private boolean loadSucceeded = true;

    public WebViewListenerBase() {
    }

    /**
     * Makes the given view the one whose loading and error panels this listener drives.
     */
    public void setHostView(IonWebView webView) {
        hostView = new WeakReference<>(webView);
    }

    public boolean isHostView(IonWebView webView) {
        return webView != null && hostView != null && hostView.get() == webView;
    }

    public void resetLoadSucceeded() {
        loadSucceeded = true;
    }

    /**
     * A request timeout (408, also reported for connection and host lookup failures) or an
     * unmapped connection error marks the load as failed and shows the host view's error panel.
     * Other codes are left to the page.
     */
    public void onHttpStatusResponse(int statusCode) {
        Logger.d(TAG, "onHttpStatusResponse " + statusCode);
        if (statusCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT
                || statusCode == IonWebViewClient.UNHANDLED_CONNECTION_ERROR) {
            loadSucceeded = false;
            IonWebView webView = hostView != null ? hostView.get() : null;
            if (webView != null) {
                webView.handleError();
            }
        }
    }

    /**
     * Hides the loading overlay. After a successful load a stale error panel is hidden too; after
     * a failed one the error panel stays.
     */
    public void onPageFinished() {
        IonWebView webView = hostView != null ? hostView.get() : null;
        if (webView == null) {
            return;
        }
        webView.handleOnPageFinished();
        if (loadSucceeded && webView.errorViewContainer != null) {
            webView.errorViewContainer.setVisibility(android.view.View.GONE);
        }
    }

    /**
     * Links outside the application's base URL stay in the web view unless a subclass returns true.
     */
    public boolean shouldOpenExternalLinkInCustomTab(String url) {
        return false;
    }
}
