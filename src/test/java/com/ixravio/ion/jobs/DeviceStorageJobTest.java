package com.ixravio.ion.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixravio.ion.security.DeviceStorageUtil;
import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.Flows;
import com.ixravio.ion.testing.ServerDevice;

import org.junit.Test;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Job: the device's key-value storage, kept locally and on the server. Provisioning syncs the badge and the
 * region's certificate to the server; a value written while signed in goes to the server at once (PUT), a local-only
 * one stays on the device, readable, until synchronizeCache sends it.
 */
public class DeviceStorageJobTest extends AppTest {

    @Test
    public void valuesAreReadWrittenAndSyncedWithTheServer() throws Exception {
        Flows.signedIn(driver, browser, "CLINIC-OPEN", "alice", "alice-pass");
        String device = DeviceStorageUtil.getDeviceId();
        driver.waitUntil("the badge on the server", () -> ServerDevice.badges(server).equals(List.of("clinic/alice")));
        assertTrue(server.deviceStorage(true, device).get("CERT_SERIAL_NUMBERS_KEY").startsWith("{\"PROD_1\":\"MII"));

        DeviceStorageUtil storage = DeviceStorageUtil.getInstance();
        storage.setKeyValue("IS_POSSIBLE_KEY", true, true);
        assertEquals(Boolean.TRUE, storage.getKeyValue("IS_POSSIBLE_KEY", Boolean.class));
        assertNull(server.deviceStorage(true, device).get("IS_POSSIBLE_KEY"));

        AtomicReference<Boolean> synced = new AtomicReference<>();
        storage.synchronizeCache(new DeviceStorageUtil.DeviceStorageListener() {
            @Override
            public void alreadyInProgress() {
            }

            @Override
            public void onComplete(boolean success) {
                synced.set(success);
            }
        });
        driver.waitUntil("the sync", () -> synced.get() != null);
        assertTrue(synced.get());
        assertEquals("true", server.deviceStorage(true, device).get("IS_POSSIBLE_KEY"));

        storage.setKeyValue("IS_POSSIBLE_KEY", false);
        driver.waitUntil("the PUT", () -> "false".equals(server.deviceStorage(true, device).get("IS_POSSIBLE_KEY")));
    }
}
