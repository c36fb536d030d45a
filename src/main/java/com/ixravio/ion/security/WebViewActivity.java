package com.ixravio.ion.security;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.security.listeners.WebProgressCancelListener;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.util.NullCheckUtils;

/**
 * Activity that uses Android's WebView component to load an arbitrary web page within a view.
 * In order for this activity to work, the android.permission.INTERNET permission must be declared in the app manifest.
 * In addition, the com.ixravio.ion.security.WebViewActivity activity must be declared in the app manifest as well.
 */
public class WebViewActivity extends IonActivity {

    public static final String TAG = WebViewActivity.class.getSimpleName();

    // Extra value on the Intent with the website URL
    public static final String EXTRA_URL = "WEBVIEW_EXTRA_URL";

    // Extra value on the Intent with the allowing for JavaScript value
    public static final String EXTRA_ALLOW_JAVASCRIPT = "WEBVIEW_ALLOW_JAVASCRIPT";

    // Extra value on the Intent with the title to show on the window
    public static final String EXTRA_TITLE = "WEBVIEW_ACTIVITY_TITLE";

    private WebView webView;
    public String url;
    public String windowTitle;
    public Boolean allowJavascript;
    public final DialogController dialogs = new DialogController(this);

    /**
     * Cleans up the WebView and hides loading dialogs
     */
    public final void cleanUp() {
        // Both exit paths, back and up, call this before leaving so that loading stops and no
        // progress dialog outlives the page.
        webView.stopLoading();
        dialogs.hideProgressDialog();
    }

    /**
     * Gets the web view displayed on this activity
     *
     * @return The web view object
     */
    public WebView getWebView() {
        return webView;
    }

    /**
     * Gets the web view settings of the web view on this activity
     *
     * @return The webview settings, or {@code null} if the web view is null
     */
    public WebSettings getWebViewSettings() {
        if (webView != null) {
            return webView.getSettings();
        } else {
            return null;
        }
    }

    /**
     * Override the default behavior when the user presses the back button
     */
    @Override
    public void onBackPressed() {
        Logger.d(TAG, "Back Button Pressed.");
        cleanUp();
        super.onBackPressed();
    }

    /**
     * {@inheritDoc}
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();

        // A URL assigned to the public field before onCreate takes precedence; the intent extra is
        // read only while the field is still null.
        if (url == null) {
            url = intent.getStringExtra(EXTRA_URL);
        }

        // With an empty URL the screen closes before the WebView is created, so it is never started.
        if (TextUtils.isEmpty(url)) {
            Logger.e(TAG, "url from intent is blank " + url);
            finish();
            return;
        }

        webView = new WebView(this);
        webView.setWebViewClient(
                new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // Hiding here balances the dialog shown in onPageStarted once the page
                        // completes.
                        dialogs.hideProgressDialog();
                        super.onPageFinished(view, url);
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                        // This runs on every page start, redirects included. The dialog can be
                        // null, so cancel handling is attached only when a dialog was actually
                        // shown.
                        Dialog progress = dialogs.showProgressDialog();
                        if (progress != null) {
                            progress.setCancelable(true);
                            progress.setOnCancelListener(new WebProgressCancelListener(WebViewActivity.this));
                        }
                    }
                }
        );

        final WebSettings settings = webView.getSettings();
        // only enable Javascript if the intent said so
        if (allowJavascript == null) {
            allowJavascript = intent.getBooleanExtra(EXTRA_ALLOW_JAVASCRIPT, false);
        }
        settings.setJavaScriptEnabled(allowJavascript);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        settings.setAllowFileAccess(false);

        // The title uses the same precedence as the URL. When neither source supplies one,
        // setTitle receives null.
        if (windowTitle == null) {
            windowTitle = intent.getStringExtra(EXTRA_TITLE);
        }
        setTitle(windowTitle);

        // load the content for the web view
        setContentView(webView);

        // show up navigation
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // make it transparent
            getSupportActionBar().setIcon(android.R.color.transparent);
        }
    }

    /**
     * Override the default behavior for action bar settings
     *
     * @param item The MenuItem that was selected
     *
     * @return True if the {@code item}'s ID matched {@link android.R.id#home home}, otherwise super's return value
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up affordance enabled in onCreate; it finishes the activity
        // rather than navigating back.
        if (item.getItemId() == android.R.id.home) {
            Logger.d(TAG, "Up navigation selected.");
            cleanUp();
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    public void onResume() {
        // The WebView is resumed before super.onResume and paused after super.onPause, mirroring
        // each other.
        webView.onResume();
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Loading in onStart means every return to the started state reloads the page from url,
        // discarding in-page navigation.
        webView.loadUrl(url);
    }

    /**
     * Builder used to create intents for the WebViewActivity
     */
    public static class Builder {
        private final Intent intent;
        private Boolean allowJavaScript;
        private String title;

        /**
         * @param activity The activity used with the WebViewActivity intent
         * @param url The URL to load in this activity
         */
        public Builder(Activity activity, String url) {
            // Because this starts as false, build always writes an explicit JavaScript flag.
            allowJavaScript = false;
            // A null activity or blank URL yields an intent with no target component and no URL
            // extra, but build still adds its extras to it.
            if (activity == null) {
                Logger.e(TAG, "activity from Builder constructor is null");
                intent = new Intent();
            } else if (TextUtils.isEmpty(url)) {
                Logger.e(TAG, "url from builder constructor is blank " + url);
                intent = new Intent();
            } else {
                intent = new Intent(activity, WebViewActivity.class);
                intent.putExtra(EXTRA_URL, url);
            }
        }

        /**
         * Mark this builder to indicate that JavaScript is permitted to run on the created WebView.
         * By default, JavaScript is disabled
         *
         * @return This builder
         */
        public Builder allowJavascript() {
            allowJavaScript = true;
            return this;
        }

        /**
         * Set the title of the window to something
         *
         * @param windowTitle The new title for the window
         *
         * @return This builder
         */
        @SuppressWarnings("SameParameterValue")
        public Builder windowTitle(String windowTitle) {
            title = windowTitle;
            return this;
        }

        /**
         * Builds the intent from the builder
         *
         * @return the intent that is created by the builder, may be "empty" if input was invalid
         */
        public Intent build() {
            intent.putExtra(EXTRA_ALLOW_JAVASCRIPT, allowJavaScript);
            // A null or empty title is left out, so the activity falls back to whatever title it
            // already has set.
            if (!NullCheckUtils.isNullOrEmpty(title)) {
                intent.putExtra(EXTRA_TITLE, title);
            }
            return intent;
        }
    }

}
