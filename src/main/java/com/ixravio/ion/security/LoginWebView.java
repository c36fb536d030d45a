/*
 * A login screen's web view: init wires it to its hosting LoginActivity, loadLoginPage then
 * fetches a URL with common and security headers and reveals the view, and a weakly held listener
 * turns timeouts and unhandled connection errors into an error fragment whose retry reloads the
 * page.
 */
package com.ixravio.ion.security;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;

import com.ixravio.ion.error.IonError;
import com.ixravio.ion.error.IonErrorFragment;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.util.ConsoleReportingWebChromeClient;
import com.ixravio.ion.webview.IonWebView;
import com.ixravio.ion.webview.IonWebViewClient;
import com.ixravio.ion.webview.WebViewListenerBase;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.Map;

@SuppressLint("SetJavaScriptEnabled")
public class LoginWebView extends IonWebView implements IonErrorFragment.RetryListener {
    private static final String TAG = LoginWebView.class.getSimpleName();

    /**
     * Set only by init; the enableWebView runnable and onRetry dereference it, so init must run
     * first.
     */
    private LoginActivity activity;

    private final Runnable enableWebView = new Runnable() {
        @Override
        public void run() {
            Logger.d(TAG, "enableWebView");
            setVisibility(View.VISIBLE);
            // Runs on the UI thread, so the activity's action bar is shown together with the view.
            activity.showActionBar();
        }
    };

    public LoginWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoginWebView(Context context) {
        super(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void init() {
        Logger.d(TAG, "Initializing LoginWebView");
        // The view must live inside a LoginActivity, or this cast throws ClassCastException.
        activity = (LoginActivity) getContext();
        LoginErrorListener errorListener = new LoginErrorListener(activity);
        init(errorListener);
        // Page JavaScript reaches the activity's exposed methods under the name "LoginActivity".
        addJavascriptInterface(activity, "LoginActivity");
        WebSettings settings = getSettings();
        settings.setLoadWithOverviewMode(false);

        final LoginPageWebViewClient loginPageWebViewClient = new LoginPageWebViewClient(activity, errorListener);
        setWebViewClient(loginPageWebViewClient);
        // The chrome client is handed the page client and this view.
        setWebChromeClient(new ConsoleReportingWebChromeClient(loginPageWebViewClient, this));


        // Only available in lollipop or above
        if (IonApplication.getInstance().isDebugBuild()) {
            // Applies to debug builds only; release builds keep the WebView's default
            // mixed-content mode.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
    }

    public void loadLoginPage(String url) {
        Map<String, String> headers = CernRequest.commonHeaders(getContext());
        // putAll runs after the common headers, so a security header with the same key replaces
        // the common one.
        headers.putAll(IonSecurityRequestHelper.getSecurityHeaders());
        loadUrl(url, headers);
        // Posting defers showing the view and the action bar until the UI thread handles the
        // message after this call returns.
        post(enableWebView);
    }

    @Override
    public void onRetry() {
        // The error fragment is removed before the reload so the reloaded page is not hidden
        // behind it.
        IonErrorFragment.removeErrorFragment(activity);
        reload();
    }

    static public class LoginErrorListener extends WebViewListenerBase {
        /**
         * Held weakly so a pending listener does not keep a finished activity in memory; a cleared
         * reference makes callbacks do nothing.
         */
        private final WeakReference<LoginActivity> weakActivity;

        public LoginErrorListener(LoginActivity activity) {
            weakActivity = new WeakReference<>(activity);
        }

        @Override
        public void onHttpStatusResponse(int statusCode) {
            LoginActivity activity = weakActivity.get();
            // Errors are shown only while the activity is alive and its canPressBack flag is true.
            if(activity != null && activity.canPressBack) {
                switch (statusCode) {
                    // request timeout
                    case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                    // Only this code and HTTP 408 open the error fragment in login_frame_content;
                    // every other status is ignored here.
                    case IonWebViewClient.UNHANDLED_CONNECTION_ERROR:
                        IonErrorFragment.showErrorFragment(activity, IonError.forHttpStatusCode(statusCode), R.id.login_frame_content);
                        break;
                }
            }
        }

    }
}
