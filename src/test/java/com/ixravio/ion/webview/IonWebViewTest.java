package com.ixravio.ion.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.Steps;
import com.ixravio.ion.testing.WebPage;
import com.ixravio.ion.util.ActivityLifecycleHandler;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The JS bridge of IonWebView on a screen of the app (no one signed in). */
public class IonWebViewTest extends AppTest {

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
        assertNull(page.lastReceived());
        page.send("{\"messageId\":\"1\",\"messageType\":\"CapabilityDiscovery\"}");
        JsonObject reply = page.lastReceived();
        assertEquals("1", reply.get("messageId").getAsString());
    }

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
