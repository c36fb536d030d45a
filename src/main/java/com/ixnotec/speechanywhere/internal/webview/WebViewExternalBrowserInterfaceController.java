/*
 * Sends JSON messages to the page in the WebView by calling one of four global JavaScript
 * functions (control, GUI, hosted view and recorder). Each function receives the JSON text as one
 * escaped, single-quoted argument. Every message goes through callJavascriptFunction and then
 * executeJavascript, which posts the call to the view's thread. setEnvironment replaces
 * openSessionInfo with the core's session info and raises its ids from the page's values.
 * WebRequestDispatcher reads and raises the same object, and applyParamValues writes into it.
 */
package com.ixnotec.speechanywhere.internal.webview;

import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.ixnotec.speechanywhere.internal.Logger2;
import com.ixnotec.speechanywhere.internal.SdkContext;
import com.ixnotec.speechanywhere.internal.core.AndroidClientConnectionInfo;
import com.ixnotec.speechanywhere.internal.core.AndroidOpenSessionInfo;
import com.ixnotec.speechanywhere.internal.core.AndroidSdkCore;
import com.ixnotec.speechanywhere.internal.core.RecordEventType;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class WebViewExternalBrowserInterfaceController {
    /**
     * Last event and request ids reported by the page. Each setEnvironment call resets them to 0
     * and then reads them from its JSON.
     */
    public int lastEventId = 0;
    public int lastRequestId = 0;
    private WebView webView;
    private SdkContext sdkContext;
    private AndroidSdkCore sdkCore;
    /**
     * Shared with WebRequestDispatcher, which raises its ids. It starts with an empty session id
     * until setEnvironment swaps in the core's object.
     */
    public AndroidOpenSessionInfo openSessionInfo;


    public WebViewExternalBrowserInterfaceController(WebView webView, SdkContext sdkContext) {
        this.webView = webView;
        this.sdkContext = sdkContext;
        this.sdkCore = sdkContext.getSdkCore();
        this.openSessionInfo = new AndroidOpenSessionInfo("");
    }

    /**
     * Goes through the GUI channel, and on a JSON error only logs and sends nothing.
     */
    public void hideView() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("method", "hideView");
            sendGuiMessage(JSONObjectInstrumentation.toString(jsonObject));
        } catch (JSONException e) {
            Logger2.error("WebViewExternalBrowserInterfaceController", e.toString());
        }
    }

    /**
     * Sends the same start-recording-via-GUI reason and code 2 for every argument value;
     * recordEventType only reaches the log.
     */
    public void toggleRecording(RecordEventType recordEventType) {
        Logger2.info("WebViewExternalBrowserInterfaceController", "ToggleRecording :" + recordEventType);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("method", "toggleRecording");
            jsonObject.put("reasonString", "RecordEventType_StartRecordingViaGui");
            jsonObject.put("reason", 2);
            sendGuiMessage(JSONObjectInstrumentation.toString(jsonObject));
        } catch (JSONException e) {
            Logger2.error("WebViewExternalBrowserInterfaceController", e.toString());
        }
    }

    /**
     * evaluateJavascript has to run on the view's UI thread, so the call is posted there. This
     * lets callers on other threads, such as Volley's network thread, use this method. The
     * script's result is discarded.
     */
    public void executeJavascript(final String script) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(script, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        //empty
                    }
                });
            }

        });
    }

    /**
     * Wraps the escaped argument in single quotes: name F with argument {"a":"it's"} becomes F(
     * '{\"a\":\"it\'s\"}' );.
     */
    public void callJavascriptFunction(String functionName, String argument) {
        String escapedArgument = escapeJavascript(argument);
        String functionCall;
        if (escapedArgument != null) {
            functionCall = functionName + "( '" + escapedArgument + "' );";
        } else {
            functionCall = functionName + "();";
        }
        executeJavascript(functionCall);
    }

    /**
     * Sends openSession only when the core reports a non-empty session id, passing the stored
     * request id, event id and capability flags. It reads the core's info into a local variable,
     * so the openSessionInfo field is not updated here. A JSON error propagates to the caller.
     */
    public void openSession(JSONObject jsonObject) throws JSONException {
        AndroidOpenSessionInfo openSessionInfo = sdkCore.GetOpenSessionInfo();

        if (!openSessionInfo.getSessionId().isEmpty()) {
            // Builds the same device description as setEnvironment from the android.os.Build
            // fields.
            String runtime = "Android " + Build.VERSION.RELEASE + ", manufacturer:" + Build.MANUFACTURER + ", device:" +
                    Build.DEVICE + ", model:" + Build.MODEL + ", product:" + Build.PRODUCT;

            JSONObject jsonData = new JSONObject();
            jsonData.put("method", "openSession");
            jsonData.put("lastProcessedReplaceTextEvent", 0);
            jsonData.put("logLevel", openSessionInfo.getLogLevel());
            jsonData.put("playbackCapability", openSessionInfo.getPlayBackCapabilityLevel());
            jsonData.put("version", "3.10.2938.101");
            jsonData.put("sdkName", "android");
            jsonData.put("runtime", runtime);
            jsonData.put("inputChannel", "MobileMic");
            jsonData.put("sessionId", openSessionInfo.getSessionId());
            jsonData.put("serviceUrl", sdkCore.GetActiveServerUrl());
            jsonData.put("serverVersion", openSessionInfo.getServerVersion());
            jsonData.put("requestId", openSessionInfo.getRequestId0());
            jsonData.put("eventId", openSessionInfo.getEventId());
            jsonData.put("multiVuiFormCapable", openSessionInfo.getMultiVuiFormCapable());
            jsonData.put("embeddedFieldsCapable", openSessionInfo.getEmbeddedFieldsCapable());
            jsonData.put("truncateAudioCapable", openSessionInfo.getTruncateAudioCapable());
            jsonData.put("documentContinuationCapable", openSessionInfo.getDocumentContinuationCapable());
            jsonData.put("refreshAutotextsCapable", openSessionInfo.getRefreshAutoTextsCapable());
            jsonData.put("refreshSbsCommandsCapable", openSessionInfo.getRefreshSbsCommandsCapable());
            jsonData.put("realtimeKpiEnabled", openSessionInfo.getRealtimeKpiEnabled());
            jsonData.put("speechBarMenuContentCapable", openSessionInfo.getSpeechBarMenuContentCapable());
            sendControlMessage(JSONObjectInstrumentation.toString(jsonData));
        }
    }

    public void setEnvironment(JSONObject json, UUID uuid) {
        JSONObject jsonData = new JSONObject();
        try {
            String runtime = "Android " + Build.VERSION.RELEASE + ", manufacturer:" + Build.MANUFACTURER + ", device:" +
                    Build.DEVICE + ", model:" + Build.MODEL + ", product:" + Build.PRODUCT;

            // If the core's list is empty, it is replaced by a one-element JSON array string built
            // from the context's server URL, e.g. X becomes ["X"].
            String serverUrl = sdkCore.GetServerUrlList();
            if (serverUrl.isEmpty()) {
                serverUrl = "[" + "\"" + sdkContext.getServerURL() + "\"" + "]";
            }

            AndroidClientConnectionInfo connectionInfo = sdkCore.GetClientConnectionInfo();

            jsonData.put("method", "setEnvironment");
            jsonData.put("uuid", uuid.toString());
            jsonData.put("sdkName", "android");
            jsonData.put("version", "3.10.2938.101");
            jsonData.put("inputChannel", "MobileMic");
            jsonData.put("runtime", runtime);
            jsonData.put("serverURL", serverUrl);
            jsonData.put("applicationName", connectionInfo.getApplicationName());
            jsonData.put("userId", connectionInfo.getUserId());

            // Without session settings, topic and language default to "GeneralMedicine" and "en".
            jsonData.put("topic", sdkContext.getSessionSettings() != null ? sdkContext.getSessionSettings().getTopic() : "GeneralMedicine");
            jsonData.put("language", sdkContext.getSessionSettings() != null ? sdkContext.getSessionSettings().getLanguage() : "en");

            jsonData.put("licenseGuid", connectionInfo.getAccountToken());
            jsonData.put("partnerGuid", connectionInfo.getPartnerToken());
            jsonData.put("onlineHelpURL", "");
            jsonData.put("modalViews", true);
            jsonData.put("nhidMode", false);
            jsonData.put("nhidToken", "");
            jsonData.put("nhidInstanceGuid", "");
            jsonData.put("allowsOutOfBandShowView", true);

            // The correction keys are added only when true; otherwise they are absent rather than
            // false.
            if (sdkCore.IsCorrectionModeCapable()) {
                jsonData.put("correctionModeCapable", true);
            }

            if (sdkCore.IsCorrectionModeEnabled()) {
                jsonData.put("correctionMode", true);
            }

            lastEventId = 0;
            lastRequestId = 0;
            // From here on, the dispatcher and applyParamValues work on the object that the core
            // returns.
            openSessionInfo = sdkCore.GetOpenSessionInfo();
            if (!openSessionInfo.getSessionId().isEmpty()) {
                jsonData.put("sessionId", openSessionInfo.getSessionId());
            }

            // getInt throws when the value cannot be converted to an int, which logs the error and
            // skips the message.
            if (json.has("lastEventId")) {
                lastEventId = json.getInt("lastEventId");
            }

            if (json.has("lastRequestId")) {
                lastRequestId = json.getInt("lastRequestId");
            }

            if (json.has("lastProcessedReplaceTextEvent")) {
                // read but not used
                json.getInt("lastProcessedReplaceTextEvent");
            }

            // Raises the stored id only when it is not -1 and the page's value is larger: a stored
            // 10 with a page value of 12 becomes 12, while a stored -1 stays -1.
            if ((openSessionInfo.getEventId() != -1) && (lastEventId > openSessionInfo.getEventId())) {
                openSessionInfo.setEventId(lastEventId);
            }

            // Both request ids move together, as in WebRequestDispatcher.sendRequest.
            if ((openSessionInfo.getRequestId0() != -1) && (lastRequestId > openSessionInfo.getRequestId0())) {
                openSessionInfo.setRequestId0(lastRequestId);
                openSessionInfo.setRequestId1(lastRequestId);
            }

            sendControlMessage(JSONObjectInstrumentation.toString(jsonData));
        }
        catch (JSONException e) {
            Logger2.error("WebViewExternalBrowserInterfaceController", e.toString());
        }
    }

    public void synchronize() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("method", "synchronize");
            sendControlMessage(JSONObjectInstrumentation.toString(jsonObject));
        } catch (JSONException e) {
            Logger2.error("WebViewExternalBrowserInterfaceController", e.toString());
        }
    }

    /**
     * The control channel carries the environment, session, synchronize, showView and
     * request-completion messages.
     */
    public void sendControlMessage(String message) {
        callJavascriptFunction("NUSAI.External.nativeSDKControl", message);
    }

    /**
     * Writes into whichever object openSessionInfo holds at call time, so the call order relative
     * to setEnvironment decides which object receives the values.
     */
    public void applyParamValues(JSONObject json) throws JSONException {
        openSessionInfo.updateParamValuesFromJson(json);
    }

    public void sendGuiMessage(String message) {
        callJavascriptFunction("NUSAI.External.nativeSDKGui", message);
    }

    public void sendHostedViewMessage(String message) {
        callJavascriptFunction("NUSAI.External.nativeSDKHostedView", message);
    }

    public void sendRecorderMessage(String message) {
        callJavascriptFunction("NUSAI.External.nativeSDKRecorder", message);
    }

    /**
     * Prepares text for a single-quoted JavaScript string. Backslashes are doubled first so that
     * the backslashes added by the later steps are not doubled again; e.g. a\b"c becomes a\\b\"c.
     * Single quotes become \' so they cannot end the literal, and a newline becomes a backslash
     * followed by that newline.
     */
    public String escapeJavascript(String theString) {
        String s = theString;
        s = s.replace("\\", "\\\\");
        s = s.replace("\"", "\\\"");
        s = s.replace("/", "\\/");
        s = s.replace("\n", "\\\n");
        s = s.replace("'", "\\'");
        return s;
    }

    /**
     * Unlike hideView, which uses the GUI channel, this goes through the control channel.
     */
    public void showView(String contentType) {
        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put("method", "showView");
            jsonData.put("contentType", contentType);
            sendControlMessage(JSONObjectInstrumentation.toString(jsonData));
        } catch (JSONException e) {
            Logger2.error("WebViewExternalBrowserInterfaceController", e.toString());
        }
    }
}
