/*
 * Forwards HTTP requests that the embedded web page describes as JSON objects to the network
 * through a Volley queue, then reports each result back to the page as a "requestCompleted"
 * control message. sendRequest is the entry point: it raises the shared session's request and
 * event ids, then hands the JSON to a GET or POST builder. Both builders attach the shared cookie.
 * They route 2xx replies through parseNetworkResponse and HTTP error replies through
 * ErrorResponseListener into handleResponse, which builds the reply and passes it to the
 * controller. The cookie captured from the open-session reply is sent on later requests.
 */
package com.ixnotec.speechanywhere.internal.webview;

import android.content.Context;

import com.android.volley.toolbox.HttpHeaderParser;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.ixnotec.speechanywhere.internal.SdkContext;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class WebRequestDispatcher {

    /**
     * Receives the completion messages and owns the open-session info whose ids sendRequest
     * raises.
     */
    private WebViewExternalBrowserInterfaceController webViewController;
    private RequestQueue requestQueue;
    private Context context;
    /**
     * Sent as the "cookie" header only when non-empty. getHeaders reads it when a request is
     * actually performed, so a value set after queuing still reaches requests not yet sent.
     */
    private String cookie = "";

    public WebRequestDispatcher(Context ctx, WebViewExternalBrowserInterfaceController webViewController) {
        // Must be set before getRequestQueue runs, because that method reads it to find the cache
        // directory.
        context = ctx;
        // This is a global Volley flag, so it turns off debug logging for every queue in the
        // process.
        VolleyLog.DEBUG = false;
        this.requestQueue = getRequestQueue();
        this.webViewController = webViewController;
    }

    /**
     * Creates the queue on the first call and returns the same instance afterwards. Responses may
     * be cached on disk in a "volley" folder under the app's cache directory.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            BasicNetwork basicNetwork = new BasicNetwork(new HurlStack());
            Context applicationContext = context.getApplicationContext();
            RequestQueue queue = new RequestQueue(new DiskBasedCache(new File(applicationContext.getCacheDir(), "volley")), basicNetwork);
            // Starts Volley's cache and network dispatcher threads; without this, added requests
            // would never run.
            queue.start();
            requestQueue = queue;
        }
        return requestQueue;
    }

    /**
     * Called on a Volley network thread for 2xx replies and on the delivery thread for HTTP error
     * replies. Builds one JSON message that copies the request's metadata and adds the status and
     * the raw reply text. A missing key such as "async" or "callId", or an unknown charset, raises
     * an exception that drops the reply without telling the page.
     */
    private void handleResponse(JSONObject jsonObject, NetworkResponse response) {
        try {

            if (response.data != null) {
                // Decodes with the charset from Content-Type, or with Volley's default when none
                // is given.
                String responseData = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                boolean async = jsonObject.getBoolean("async");
                boolean isXml = jsonObject.getBoolean("isXml");
                boolean log = jsonObject.getBoolean("log");
                String statusText;
                Map<String, String> responseHeaders = response.headers;
                // The cookie is updated here and in the SDK-wide context only for the open-session
                // callback's reply; cookies on other replies are ignored.
                if (responseHeaders != null && responseHeaders.containsKey("set-cookie") && jsonObject.getString("requestCallbackName").equalsIgnoreCase("NUSAICtrl_onOpenSessionCompleted")) {
                    cookie = responseHeaders.get("set-cookie");
                    SdkContext.getInstance().setCookie(cookie);
                }

                String body = jsonObject.getString("body");
                // A body of the text "null", in any letter case, is echoed back as an empty
                // string.
                if (body.equalsIgnoreCase("null")) {
                    body = "";
                } else {
                    body = jsonObject.getString("body");
                }
                String sessionId = null;
                if (jsonObject.has("sessionId") && !jsonObject.isNull("sessionId")) {
                    sessionId = jsonObject.getString("sessionId");
                }

                // -1 marks a missing request id in the reply.
                int requestId = -1;
                if (jsonObject.has("requestId") && jsonObject.get("requestId") != null) {
                    requestId = jsonObject.getInt("requestId");
                }

                // Only 200 counts as success. Any other status, e.g. 204 from the success path or
                // 401 from the error listener, takes its status text from the error id in the
                // body.
                if (response.statusCode == 200) {
                    statusText = "OK";
                } else {
                    statusText = extractErrorId(responseData);
                }

                JSONObject jsonData = new JSONObject();
                jsonData.put("method", "requestCompleted");
                if (sessionId != null) {
                    jsonData.put("sessionId", sessionId);
                }
                jsonData.put("requestId", requestId);
                jsonData.put("isXml", isXml);
                jsonData.put("async", async);
                jsonData.put("log", log);
                jsonData.put("url", jsonObject.getString("url"));
                jsonData.put("requestMethod", jsonObject.getString("requestMethod"));
                // 4 is the XMLHttpRequest DONE ready state.
                jsonData.put("readyState", 4);
                jsonData.put("status", response.statusCode);
                jsonData.put("statusText", statusText);
                jsonData.put("callId", jsonObject.getInt("callId"));
                jsonData.put("requestCallbackName", jsonObject.getString("requestCallbackName"));
                jsonData.put("body", body);
                // Both fields carry the same decoded text; no XML parsing happens here.
                jsonData.put("responseXML", responseData);
                jsonData.put("responseText", responseData);
                webViewController.sendControlMessage(JSONObjectInstrumentation.toString(jsonData));
            }
        } catch (UnsupportedEncodingException |
                JSONException e) {
            // the response is dropped silently
        }
    }

    /**
     * The success listener is empty because the reply is already handled in parseNetworkResponse.
     * isXml selects the Content-Type.
     */
    private void sendGetRequest(final JSONObject jsonObject, String url, boolean isXml) {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            public void onResponse(String response) {
            }
        }, new ErrorResponseListener(jsonObject)) {
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", isXml ? "text/xml" : "text/json; charset=utf-8");
                if (!cookie.isEmpty()) {
                    headers.put("cookie", cookie);
                }
                return headers;
            }

            @Override
            public Priority getPriority() {
                return Priority.HIGH;
            }

            // Runs on the network thread before delivery, so the page is notified before Volley
            // posts its parse result.
            public Response<String> parseNetworkResponse(NetworkResponse response) {
                handleResponse(jsonObject, response);
                return super.parseNetworkResponse(response);
            }
        };
        // 5000 ms initial timeout, up to 5 retries, backoff multiplier 1.0. Volley adds timeout ×
        // multiplier after each failure, so the attempts wait 5, 10, 20, 40, 80 and 160 seconds.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 5, 1.0f));
        requestQueue.add(stringRequest);
    }

    /**
     * Pulls an error id out of a failed reply body. If "ClientErrorDetail" is present, it returns
     * the text between the first "<Id>" and "</Id>", e.g. "<ClientErrorDetail><Id>E7</Id>" gives
     * "E7". Otherwise it parses the body as JSON and returns its "Id", e.g. {"Id":"E7"} gives
     * "E7". A missing, empty or unparsable id gives "ERROR_COMMUNICATION".
     */
    public String extractErrorId(String responseData) {
        int index = responseData.indexOf("ClientErrorDetail");
        if (index < 0) {
            try {
                String result = new JSONObject(responseData).getString("Id");
                if (!result.isEmpty()) {
                    return result;
                }
            } catch (JSONException e) {
            }
            return "ERROR_COMMUNICATION";
        }
        int idTagStart = responseData.indexOf("<Id>");
        if (idTagStart < 0) {
            return "ERROR_COMMUNICATION";
        }
        // Skips the four characters of "<Id>" so the tag itself is not returned.
        int idEnd = idTagStart + 4;
        int idTagEnd = responseData.indexOf("</Id>");
        if (idTagEnd < 0) {
            return "ERROR_COMMUNICATION";
        }
        return responseData.substring(idEnd, idTagEnd);
    }

    /**
     * Reads the url and isXml from the JSON again instead of using its arguments. The body string
     * is sent unchanged, encoded as UTF-8.
     */
    private void sendPostRequest(final JSONObject jsonObject, String url, boolean isXml) throws JSONException {

        String requestUrl = jsonObject.getString("url");
        isXml = jsonObject.getBoolean("isXml");
        final String body = jsonObject.getString("body");
        // The anonymous request class needs an effectively final copy of the reassigned flag.
        final boolean finalIsXml = isXml;

        StringRequest stringRequest = new StringRequest(Request.Method.POST, requestUrl, new Response.Listener<String>() {
            public void onResponse(String response) {
            }
        }, new ErrorResponseListener(jsonObject)) {

            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", finalIsXml ? "text/xml" : "text/json; charset=utf-8");
                if (!body.isEmpty()) {
                    // The length is the UTF-8 byte count, not the character count: "é" is one
                    // character but two bytes. The header is left out for an empty body.
                    headers.put("Content-Length", String.valueOf(getBody().length));
                }
                if (!cookie.isEmpty()) {
                    headers.put("cookie", cookie);
                }
                return headers;
            }

            public byte[] getBody() {
                return body == null ? null : body.getBytes(StandardCharsets.UTF_8);
            }

            @Override
            public Priority getPriority() {
                return Priority.HIGH;
            }

            public Response<String> parseNetworkResponse(NetworkResponse response) {
                handleResponse(jsonObject, response);
                return super.parseNetworkResponse(response);
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 5, 1.0f));
        requestQueue.add(stringRequest);
    }

    /**
     * Entry point for a page request. Before sending, it raises the session's ids when the
     * incoming values are larger: with a stored request id of 7, an incoming 9 sets both request
     * ids to 9, while an incoming 5 leaves 7. Request ids of zero or below are ignored, while
     * event ids only need to be larger. Methods other than GET or POST, in any case, send nothing
     * and produce no reply. A missing "requestMethod", "url" or "isXml" throws before anything
     * changes.
     */
    public void sendRequest(JSONObject jsonObject) throws JSONException {

        String requestMethod = jsonObject.getString("requestMethod");
        String url = jsonObject.getString("url");
        boolean isXml = jsonObject.getBoolean("isXml");

        if (jsonObject.has("requestId") && jsonObject.get("requestId") != null) {
            int requestId = jsonObject.getInt("requestId");
            if (requestId > 0) {
                if (requestId > webViewController.openSessionInfo.getRequestId0()) {
                    webViewController.openSessionInfo.setRequestId0(requestId);
                    webViewController.openSessionInfo.setRequestId1(requestId);
                }
            }
        }

        if (jsonObject.has("lastEventId") && jsonObject.get("lastEventId") != null) {
            int lastEventId = jsonObject.getInt("lastEventId");
            if (lastEventId > webViewController.openSessionInfo.getEventId()) {
                webViewController.openSessionInfo.setEventId(jsonObject.getInt("lastEventId"));
            }
        }

        if (requestMethod.equalsIgnoreCase("post")) {
            sendPostRequest(jsonObject, url, isXml);
        } else if (requestMethod.equalsIgnoreCase("get")) {
            sendGetRequest(jsonObject, url, isXml);
        }
    }

    /**
     * An empty value is ignored and the current cookie is kept.
     */
    public void setCookie(String cookie) {
        if (!cookie.isEmpty()) {
            this.cookie = cookie;
        }
    }

    /**
     * Passes HTTP error replies on to handleResponse. Errors that carry no reply, such as no
     * connection or a timeout after the last retry, send nothing to the page.
     */
    public class ErrorResponseListener implements Response.ErrorListener {

        private JSONObject requestObject;

        public ErrorResponseListener(JSONObject requestObject) {
            this.requestObject = requestObject;
        }

        public void onErrorResponse(VolleyError volleyError) {
            if (volleyError.networkResponse != null) {
                handleResponse(requestObject, volleyError.networkResponse);
            }
        }
    }

}
