package com.ixravio.ion.util;

import android.util.Log;

import com.ixravio.ion.webview.IonWebView;
import com.ixravio.ion.webview.JSMessage;
import com.google.gson.JsonObject;

/**
 * A helper object for generating {@link JSMessage}s related to an activities lifecycle
 */
public class ActivityLifecycleHandler {

    /**
     * Tag for the debug lines logged on each lifecycle change.
     */
    private static final String TAG = ActivityLifecycleHandler.class.getSimpleName();

    private static final String NOTIFICATION_TYPE = "notification";

    /**
     * JSON property holding the lifecycle state
     */
    private static final String NOTIFICATION_PROPERTY = "lifecycle";

    /**
     * Creates a javascript notification marking the application as active and sends it
     * to the JS App if the web view is available.
     *
     * @param ionWebView An IonWebView that the JS App had loaded in, or null if the JS App is not yet loaded.
     */
    public static void onActive(final IonWebView ionWebView) {
        Log.d(TAG, "Activity Active");

        // The message is built and logged even when no web view exists yet.
        final JSMessage message = new JSMessage();
        message.setMessageType(NOTIFICATION_TYPE);

        final JsonObject metaData = new JsonObject();
        // The JS App reads the state from the "lifecycle" metadata property; only "active" and
        // "inactive" are ever sent.
        metaData.addProperty(NOTIFICATION_PROPERTY, "active");
        message.setMetaData(metaData);

        // With a null web view the message is dropped, not queued, so the JS App never receives
        // the notification.
        if (ionWebView != null) {
            ionWebView.sendJavaScriptMessage(message);
        }
    }

    /**
     * Creates a javascript notification marking the application as inactive and sends it
     * to the JS App if the web view is available.
     * <p/>
     * The method is usually called from the activity when the activity has become
     * inactive.
     *
     * @param ionWebView An IonWebView that the JS App had loaded in, or null if the JS App is not yet loaded.
     */
    public static void onInactive(final IonWebView ionWebView) {
        Log.d(TAG, "Activity Inactive");

        final JSMessage message = new JSMessage();
        message.setMessageType(NOTIFICATION_TYPE);

        final JsonObject metaData = new JsonObject();
        metaData.addProperty(NOTIFICATION_PROPERTY, "inactive");
        message.setMetaData(metaData);

        if (ionWebView != null) {
            ionWebView.sendJavaScriptMessage(message);
        }
    }
}
