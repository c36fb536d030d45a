package com.ixravio.ion.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.ixravio.android.orion.SettingsActivity;
import com.ixravio.ion.security.SSOLockInterstitialActivity;
import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.Flows;
import com.ixravio.ion.testing.Steps;
import com.ixravio.ion.testing.WebPage;

import org.junit.Test;

/**
 * Job: a host screen shows its web app in an IonWebView. The page asks what the app can do (capability discovery)
 * and gets the capabilities and the Ixravio headers back; it then asks the app to lock the session, which the
 * server locks and the lock screen covers.
 */
public class WebAppJobTest extends AppTest {

    @Test
    public void theWebAppDiscoversTheAppsCapabilitiesAndLocksTheSession() throws Exception {
        Flows.signedIn(driver, browser, "LAKE-OPEN", "bob", "bob-pass");
        WebPage page = new WebPage(driver, Steps.backTo(driver, SettingsActivity.class));

        page.send("{\"messageId\":\"7\",\"messageType\":\"CapabilityDiscovery\",\"source\":\"page\"}");
        JsonObject reply = page.lastReceived();
        assertEquals("7", reply.get("messageId").getAsString());
        assertEquals("CapabilityDiscovery", reply.get("messageType").getAsString());
        assertTrue(reply.get("success").getAsBoolean());
        assertEquals("client", reply.get("source").getAsString());
        JsonObject capabilities = reply.getAsJsonObject("metaData").getAsJsonObject("capabilities");
        assertTrue(capabilities.get("authentication.logout").getAsBoolean());
        assertTrue(capabilities.get("authentication.lock").getAsBoolean());
        JsonObject headers = reply.getAsJsonObject("metaData").getAsJsonObject("headers");
        assertEquals("com.ixravio.ion.security", headers.get("Ixravio-App-ID").getAsString());
        assertEquals("lakeside", headers.get("Ixravio-Tenant-Key").getAsString());

        page.send("{\"messageType\":\"AuthenticationLock\"}");
        driver.waitFor(SSOLockInterstitialActivity.class);
        assertEquals("locked", server.sessions().get(0).status);
    }
}
