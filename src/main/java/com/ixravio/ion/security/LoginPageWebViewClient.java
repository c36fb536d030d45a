package com.ixravio.ion.security;

import android.webkit.WebView;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.webview.IonWebViewClient;

/**
 * Web view client of the login page. When the login form succeeds the server redirects to
 * {@code {baseUrl}/authn/{tenantId}/session_complete?code=...}; that URL is not loaded in the
 * page but handed to the {@link LoginActivity}, which fetches the session with it.
 */
public class LoginPageWebViewClient extends IonWebViewClient {
    private static final String TAG = LoginPageWebViewClient.class.getSimpleName();

    /**
     * Path part of the URL the server redirects to after a successful login.
     */
    public static final String SESSION_COMPLETE_PATH = "/session_complete";

    private final LoginActivity activity;

    public LoginPageWebViewClient(LoginActivity activity, LoginWebView.LoginErrorListener errorListener) {
        super(activity, errorListener);
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url != null && url.contains(SESSION_COMPLETE_PATH)) {
            Logger.d(TAG, "login page finished, completing login");
            activity.completeLogin(url);
            return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }
}
