/*
 * Runs a WebRequestDispatcher request against a local JDK HttpServer and checks both ends: what
 * the server received, and the requestCompleted script later evaluated in the WebView. The
 * server's handler records the request in a queue on its own thread, while the test pumps the
 * Robolectric main looper until the reply script appears. The reply is decoded with
 * controlArgument from WebViewExternalBrowserInterfaceControllerTest, and the cookie the server
 * sets is read back from the SdkContext singleton.
 */
package com.ixnotec.speechanywhere.internal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.webkit.WebView;

import com.ixnotec.speechanywhere.internal.webview.WebRequestDispatcher;
import com.ixnotec.speechanywhere.internal.webview.WebViewExternalBrowserInterfaceController;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebRequestDispatcherTest {
    @Test
    public void requestReachesServerAndAnswerComesBackAsRequestCompleted() throws Exception {
        // Capacity one holds the single expected request; add on a full queue throws instead of
        // blocking.
        final BlockingQueue<String> received = new ArrayBlockingQueue<String>(1);
        // Port 0 lets the system pick a free port, read back through getAddress() when the URL is
        // built below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/session", exchange -> {
            received.add(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] answer = "<session id=\"s-1\"/>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
            // This cookie is what the last assertion expects to find in SdkContext.getCookie(), so
            // the response's Set-Cookie has to reach the shared context.
            exchange.getResponseHeaders().add("Set-Cookie", "speech=abc");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            WebView webView = new WebView(activity);
            activity.setContentView(webView);
            WebViewExternalBrowserInterfaceController controller = new WebViewExternalBrowserInterfaceController(webView, SdkContext.getInstance());
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/session";

            // The body is the four-letter string "null", not JSON null; callId 7 and requestId 3
            // are the values the reply must echo back.
            new WebRequestDispatcher(activity, controller).sendRequest(new JSONObject()
                    .put("requestMethod", "post").put("url", url).put("isXml", true).put("body", "null")
                    .put("async", true).put("log", false).put("callId", 7).put("requestId", 3)
                    .put("requestCallbackName", "NUSAICtrl_onOpenSessionCompleted"));

            // poll waits up to ten seconds for the handler's record; the JSON said "post", yet the
            // server sees the method as "POST", and the body text goes out unchanged.
            assertEquals("POST null", received.poll(10, TimeUnit.SECONDS));
            String script = null;
            // The answer arrives asynchronously, so each pass sleeps 20 ms, idles the main looper
            // and rereads the last evaluated script; 500 passes cap the wait at about ten seconds,
            // after which a script without the marker makes the decoding below fail.
            for (int i = 0; i < 500 && (script == null || !script.contains("requestCompleted")); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
                script = shadowOf(webView).getLastEvaluatedJavascript();
            }
            // statusText "OK" pairs with the 200 sent by the handler, and url is the exact URL
            // built above, port included.
            JSONObject reply = WebViewExternalBrowserInterfaceControllerTest.controlArgument(script);
            assertEquals("requestCompleted", reply.getString("method"));
            assertEquals(200, reply.getInt("status"));
            assertEquals("OK", reply.getString("statusText"));
            assertEquals(7, reply.getInt("callId"));
            assertEquals(3, reply.getInt("requestId"));
            assertEquals(url, reply.getString("url"));
            assertEquals("<session id=\"s-1\"/>", reply.getString("responseText"));
            // A page's body of "null" is echoed back empty.
            assertEquals("", reply.getString("body"));
            assertEquals("speech=abc", SdkContext.getInstance().getCookie());
        } finally {
            server.stop(0);
        }
    }
}
