/*
 * Checks what WebViewExternalBrowserInterfaceController sends to the page: a script calling
 * NUSAI.External.nativeSDKControl with a single-quoted JSON argument. The test fills the
 * SdkContext singleton with a server URL, session settings and client connection info, calls
 * setEnvironment, idles the main looper so the evaluation runs, then decodes the last evaluated
 * script. controlArgument is package-visible so WebRequestDispatcherTest can decode its
 * requestCompleted reply the same way.
 */
package com.ixnotec.speechanywhere.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.webkit.WebView;

import com.ixnotec.speechanywhere.internal.core.AndroidClientConnectionInfo;
import com.ixnotec.speechanywhere.internal.webview.WebViewExternalBrowserInterfaceController;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebViewExternalBrowserInterfaceControllerTest {
    /**
     * The prefix controlArgument expects, up to and including the opening quote; the closing "'
     * );" is stripped separately.
     */
    private static final String CONTROL_CALL = "NUSAI.External.nativeSDKControl( '";

    @Test
    public void setEnvironmentIsSentToTheWebPage() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(activity);
        activity.setContentView(webView);
        SdkContext sdk = SdkContext.getInstance();
        sdk.setServerURL("http://127.0.0.1:8080/speech");
        sdk.setSessionSettings(new SessionSettings("Radiology", "de-DE"));
        sdk.getSdkCore().SetClientConnectionInfo(new AndroidClientConnectionInfo("TestApp", "user-1", "licence-1", "partner-1"));

        WebViewExternalBrowserInterfaceController controller = new WebViewExternalBrowserInterfaceController(webView, sdk);
        UUID uuid = UUID.randomUUID();
        controller.setEnvironment(new JSONObject(), uuid);
        // Idling the main looper runs queued work, so the evaluated script is recorded before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();

        JSONObject sent = controlArgument(shadowOf(webView).getLastEvaluatedJavascript());
        assertEquals("setEnvironment", sent.getString("method"));
        assertEquals(uuid.toString(), sent.getString("uuid"));
        // serverURL comes back as the string form of a JSON array holding the one configured URL,
        // not as the bare URL.
        assertEquals("[\"http://127.0.0.1:8080/speech\"]", sent.getString("serverURL"));
        assertEquals("TestApp", sent.getString("applicationName"));
        assertEquals("user-1", sent.getString("userId"));
        assertEquals("Radiology", sent.getString("topic"));
        assertEquals("de-DE", sent.getString("language"));
        assertEquals("licence-1", sent.getString("licenseGuid"));
    }

    /** The JSON handed to NUSAI.External.nativeSDKControl('...') in a script, with the JS string escapes undone. */
    static JSONObject controlArgument(String script) throws JSONException {
        // The script itself is the failure message, so a mismatch prints what was actually
        // evaluated.
        assertTrue(script, script.startsWith(CONTROL_CALL) && script.endsWith("' );"));
        String quoted = script.substring(CONTROL_CALL.length(), script.length() - "' );".length());
        StringBuilder json = new StringBuilder();
        for (int i = 0; i < quoted.length(); i++) {
            char c = quoted.charAt(i);
            // A backslash is dropped and the next character kept literally, so \' becomes ' and \\
            // becomes \; an escape such as \n would come out as a plain n, and a lone trailing
            // backslash makes charAt throw StringIndexOutOfBoundsException.
            if (c == '\\') {
                c = quoted.charAt(++i);
            }
            json.append(c);
        }
        return new JSONObject(json.toString());
    }
}
