package com.ixravio.ion.webview;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixravio.ion.log.Logger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

/**
 * Provides a method for JavaScript methods to send the native DII client messages. To allow, an instance of this
 * must be added to the WebView as an interface (IonWebView does that automatically) and be called using a method
 * annotated with @JavascriptInterface:
 * <pre>
 * //Add the interface to the WebView
 * addJavascriptInterface(new JSMessageInterface(context, tag), "Android");
 *
 * ...
 * //The string "Android" is used as the prefix
 * window.Android.sendMessage("JSON goes here");
 * </pre>
 */
@Instrumented
public class JSMessageInterface {

    public static final String TAG = "JSMessageInterface";

    private final Context context;
    private final String tag;

    /**
     * Broadcast actions are this prefix plus the message's messageType. A message with no type
     * yields the bare prefix, which no IonWebView receiver listens for.
     */
    public static final String JS_MESSAGE = "com.ixravio.ion.jsMessage.";
    public static final String JS_MESSAGE_RESPONSE = "com.ixravio.ion.jsMessageResponse";
    public static final String JS_MESSAGE_BODY = "com.ixravio.ion.jsMessageBody";
    public static final String JS_MESSAGE_TAG = "com.ixravio.ion.jsMessageTag";

    public static final String STATUS_CODE_MESSAGE = "httpStatusReceived";
    public static final String STATUS_CODE_KEY = "statusCode";
    public static final String LOCK_MESSAGE = "AuthenticationLock";
    public static final String CAPABILITY_MESSAGE = "CapabilityDiscovery";
    public static final String LOGOUT_MESSAGE = "AuthenticationLogout";
    public static final String SECURITY_SETTINGS_MESSAGE = "AuthenticationShowSecuritySettings";

    public JSMessageInterface(final Context context, final String tag) {
        this.context = context;
        this.tag = tag;
    }

    /**
     * Send a response to the javascript message receiver by broadcasting it to the IonWebView with the given tag
     * @param context native context
     * @param tag tag of the IonWebView that should deliver the response
     * @param response object to send to the javascript context as a JavaScript object
     */
    public static void sendResponse(final Context context, final String tag, final JSMessage response) {
        // The tag routes the response to the IonWebView whose page sent the request. Views with a
        // different tag ignore it.
        final Intent responseIntent = new Intent(JS_MESSAGE_RESPONSE);
        responseIntent.putExtra(JSMessageInterface.JS_MESSAGE_TAG, tag);
        responseIntent.putExtra(JS_MESSAGE_BODY, GsonInstrumentation.toJson(new Gson(), response));
        // Restricting the intent to this package limits delivery to this app's receivers.
        responseIntent.setPackage(context.getPackageName());
        LocalBroadcastManager.getInstance(context).sendBroadcast(responseIntent);
    }

    /**
     * An example message that the java script can send for this javascript adapter:
     * <p/>
     * <pre>
     *  function sendRequest () {
     *      var message = JSON.stringify({
     *          messageId: 42,
     *          messageType: "wayfinder",
     *          flag: true,
     *          request: {
     *              url: "http://localhost:8080/prescriptions",
     *              method: "get"
     *          }
     *      });
     *      window.Android.sendMessage(message);
     *  }
     * </pre>
     *
     * @param msg a json string generated from a JavaScript js web client like the example above, which is parsed
     *            as a JSMessage
     */
    @JavascriptInterface
    public void sendMessage(final String msg) {
        // This runs on a WebView background thread, not the UI thread. LocalBroadcastManager hands
        // the broadcast to receivers on the main thread.
        Logger.d(TAG, "Received js message: " + msg);
        //Tolerates null messages and missing or null fields
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(JSMessage.class, new NullSafeJSMessageDeserializer());
        JSMessage request = GsonInstrumentation.fromJson(gsonBuilder.create(), msg, JSMessage.class);
        if (request == null) {
            // Gson gives null for a null, empty or "null" message; the deserializer is not asked then.
            request = new JSMessage();
        }

        // Translate the JS message to a corresponding broadcast message
        final Intent requestIntent = new Intent(JS_MESSAGE + request.getMessageType());
        // The raw JSON is forwarded rather than the parsed message, so receivers see fields
        // JSMessage does not model.
        requestIntent.putExtra(JS_MESSAGE_BODY, msg);
        // The tag identifies the originating IonWebView so receivers can filter by it.
        requestIntent.putExtra(JS_MESSAGE_TAG, tag);
        requestIntent.setPackage(context.getPackageName());
        LocalBroadcastManager.getInstance(context).sendBroadcast(requestIntent);
    }
}
