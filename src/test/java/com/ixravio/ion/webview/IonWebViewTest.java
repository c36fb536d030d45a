/*
 * Tests IonWebView's JS bridge. Each test launches a screen with the driver it inherits from
 * AppTest and puts one or more WebPage views on it. It then drives a view by a page message or a
 * direct call. Last, it checks what came back: a listener's status codes, the last script sent
 * into the page read as JSON, or the extra HTTP headers Robolectric's shadow recorded for a load.
 */
package com.ixravio.ion.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.Steps;
import com.ixravio.ion.testing.WebPage;
import com.ixravio.ion.util.ActivityLifecycleHandler;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The JS bridge of IonWebView on a screen of the app (no one signed in). */
public class IonWebViewTest extends AppTest {

    /**
     * Two views share one screen. A 412 sent through one view reaches only that view's listener,
     * and the app shows "Update required". Waiting for that text first makes sure the message was
     * handled before the lists are checked.
     */
    @Test
    public void anHttpStatusFromThePageIsHandledForItsOwnViewOnly() {
        Activity screen = driver.launch();
        WebPage reporting = new WebPage(driver, screen);
        WebPage other = new WebPage(driver, screen);
        List<Integer> heardByReporting = listen(reporting);
        List<Integer> heardByOther = listen(other);

        reporting.send("{\"messageType\":\"httpStatusReceived\",\"metaData\":{\"statusCode\":412}}");
        Steps.waitForText(driver, "Update required");
        assertEquals(List.of(412), heardByReporting);
        assertTrue(heardByOther.isEmpty());
    }

    @Test
    public void thePageIsToldWhenTheAppBecomesActiveOrInactive() {
        WebPage page = new WebPage(driver, driver.launch());
        ActivityLifecycleHandler.onInactive(page.view);
        // This compares the whole JSON text, so the field order the native side writes is pinned
        // too. The reply has an empty messageId, success false, source client and the lifecycle in
        // metaData.
        assertEquals("{\"messageId\":\"\",\"messageType\":\"notification\",\"metaData\":{\"lifecycle\":\"inactive\"},"
                + "\"source\":\"client\",\"success\":false}", page.lastReceived().toString());
        ActivityLifecycleHandler.onActive(page.view);
        assertEquals("active", page.lastReceived().getAsJsonObject("metaData").get("lifecycle").getAsString());
    }

    @Test
    public void anEmptyOrNullMessageFromThePageIsIgnored() {
        WebPage page = new WebPage(driver, driver.launch());
        page.send(null);
        page.send("null");
        // A Java null and the JSON text "null" both give no script into the page.
        assertNull(page.lastReceived());
        // A valid message still gets a reply, and the reply carries the page's messageId back.
        page.send("{\"messageId\":\"1\",\"messageType\":\"CapabilityDiscovery\"}");
        JsonObject reply = page.lastReceived();
        assertEquals("1", reply.get("messageId").getAsString());
    }

    @Test
    public void aPageLoadsWithTheClientIdHeaderAndLeavesTheCallersHeadersAsTheyWere() {
        WebPage page = new WebPage(driver, driver.launch());
        page.view.loadUrl(server.baseUrl(true) + "/app", Collections.emptyMap());
        // With an empty header map, the load carries exactly the client-id header.
        assertEquals(Map.of(IonWebView.CLIENT_ID_HEADER, IonWebView.ANDROID_CLIENT_HEADER),
                shadowOf(page.view).getLastAdditionalHttpHeaders());

        Map<String, String> headers = new HashMap<>(Map.of("Accept-Language", "en"));
        page.view.loadUrl(server.baseUrl(true) + "/app", headers);
        // The caller's map still holds only its own entry. So the view adds its header to the load
        // without writing into the caller's map.
        assertEquals(Map.of("Accept-Language", "en"), headers);
        assertEquals(IonWebView.ANDROID_CLIENT_HEADER,
                shadowOf(page.view).getLastAdditionalHttpHeaders().get(IonWebView.CLIENT_ID_HEADER));
    }

    /**
     * Only onHttpStatusResponse is overridden. The returned list fills as the view reports codes.
     */
    private static List<Integer> listen(WebPage page) {
        List<Integer> heard = new ArrayList<>();
        page.view.setWebViewListener(new WebViewListenerBase() {
            @Override
            public void onHttpStatusResponse(int statusCode) {
                heard.add(statusCode);
            }
        });
        return heard;
    }
}
