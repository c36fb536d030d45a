package com.ixravio.ion.util;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixravio.ion.log.Logger;

/**
 * Copies the JavaScript console messages of a web view to {@link Logger}, at the matching level.
 */
public class ConsoleReportingWebChromeClient extends WebChromeClient {

    private static final String TAG = ConsoleReportingWebChromeClient.class.getSimpleName();

    private final WebView webView;

    /**
     * @param webViewClient the client set on the same view; not needed for the reporting
     * @param webView       the view whose console is reported
     */
    public ConsoleReportingWebChromeClient(WebViewClient webViewClient, WebView webView) {
        this.webView = webView;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        String message = "JS console (" + webView.getUrl() + ") " + consoleMessage.sourceId() + ":"
                + consoleMessage.lineNumber() + " " + consoleMessage.message();
        ConsoleMessage.MessageLevel level = consoleMessage.messageLevel();
        if (level == ConsoleMessage.MessageLevel.ERROR) {
            Logger.e(TAG, message);
        } else if (level == ConsoleMessage.MessageLevel.WARNING) {
            Logger.w(TAG, message);
        } else {
            Logger.d(TAG, message);
        }
        return true;
    }
}
