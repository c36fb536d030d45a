/*
 * Tests call DeviceStorageUtil's static read and discovery entry points with a listener that turns
 * each callback into a string: "complete true", "complete false" or "already in progress". refresh
 * waits on the driver until that string arrives. The static deviceStorageMap is cleared before
 * each test so one test's map cannot carry into the next. The server's stored device data is set
 * through ServerDevice before a read, and local badges come from badge.
 */
package com.ixravio.ion.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ixravio.ion.app.BuildSettings;
import com.ixravio.ion.app.TestEnvironments;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.security.DeviceStorageUtil.DiscoveryCountDownLatch;
import com.ixravio.ion.security.RegionUtil.EnvRegionItem;
import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.Responder;
import com.ixravio.ion.testing.ServerDevice;
import com.ixravio.ion.testing.TestBuildSettings;
import com.ixravio.ion.util.CertUtil;

import org.junit.Before;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.SignInServer;

/**
 * Device storage against the server: a region's storage read again (the PROVISIONS_CHANGED refresh) after a failed
 * read, merged into what the device holds, stored in a shape that does not parse and from a region that answers
 * without a "value", discovery over several regions, and how discovery merges
 * what the regions answered into the device's badges, certificates and SSO flag.
 */
public class DeviceStorageUtilTest extends AppTest {
    private final DeviceStorageUtil storage = DeviceStorageUtil.getInstance();

    @Before
    public void emptyStorage() {
        DeviceStorageUtil.deviceStorageMap = null;
    }

    @Test
    public void aRefreshAfterAFailedOneStillReadsTheServer() throws Exception {
        // A failed read must leave nothing behind that stops the next read from reaching the
        // restarted server and succeeding.
        server.stop();
        assertEquals("complete false", refresh("1"));

        server = SignInServer.start();
        ServerDevice.put(server, "clinic/alice");
        assertEquals("complete true", refresh("1"));
        // A successful read stores the server's clinic badge and installs region 1's prod
        // certificate.
        assertEquals("clinic", ProvisionedTenantStore.getAll().get(0).tenantId);
        assertTrue(CertUtil.hasClientCert(true, "1"));
    }

    @Test
    public void aRefreshMergesTheServersBadgesIntoWhatTheDeviceHolds() throws Exception {
        // A local lakeside badge and a set SSO flag exist before the read, while the server holds
        // only a clinic badge without SSO.
        ProvisionedTenantStore.add(badge("lakeside", true));
        storage.setKeyValue("IS_POSSIBLE_KEY", true, true);
        ServerDevice.put(server, "clinic/alice");   // a badge without SSO

        assertEquals("complete true", refresh("1"));
        List<ProvisionedTenant> badges = ProvisionedTenantStore.getAll();
        // Two badges: the server's badge is added to the local one instead of replacing it, and
        // the local SSO flag stays set.
        assertEquals(2, badges.size());
        assertTrue(IonAuthnApplication.isSSOPossible());
    }

    @Test
    public void aStoredMapThatDoesNotParseIsAFailedRead() throws Exception {
        // The tenant key holds an array with a number instead of badge objects, so parsing fails
        // and the listener hears failure.
        ServerDevice.putMap(server, new Gson().fromJson("{\"PROVISIONED_TENANT_STORE_KEY\": [1]}", JsonObject.class));
        assertEquals("complete false", refresh("1"));
    }

    @Test
    public void aRegionAnsweringWithoutAValueCountsAsEmpty() throws Exception {
        Responder region2 = new Responder();   // answers 200 {"ok":true}
        // Prod gets regions "1" (the sign-in server) and "2" (the Responder), and non-prod gets
        // "1". Overriding buildSettings makes the app see all three.
        BuildSettings.EnvironmentConfig environments = TestEnvironments.of("{\"prod\": {\"1\": \"" + server.baseUrl(true)
                + "\", \"2\": \"" + region2.url("") + "\"}, \"nonProd\": {\"1\": \"" + server.baseUrl(false) + "\"}}");
        IonApplication.getInstance().buildSettings = new TestBuildSettings(IonApplication.getInstance()) {
            @Override
            public EnvironmentConfig getEnvironments() {
                return environments;
            }
        };
        ServerDevice.put(server, "clinic/alice");

        // Region 2 answers without a value, yet the read succeeds, because that answer counts as
        // empty storage.
        assertEquals("complete true", refresh("2"));

        AtomicReference<Boolean> discovered = new AtomicReference<>();
        storage.rebuildDeviceMapThroughDiscoveryAsync(listener(result -> discovered.set(result.endsWith("true"))), true);
        driver.waitUntil("discovery over the three regions", () -> discovered.get() != null);
        // Region 2's two requests include the refresh above. The clinic badge still comes from
        // prod region 1.
        assertEquals(2, region2.received().size());
        assertTrue(discovered.get());
        assertEquals("clinic", ProvisionedTenantStore.getAll().get(0).tenantId);
        region2.stop();
    }

    @Test
    public void discoveryMergesOnlyTheRegionsThatAnswered() throws Exception {
        ProvisionedTenantStore.add(badge("lakeside", true));
        storage.setKeyValue("IS_POSSIBLE_KEY", true, true);
        EnvRegionItem prod = new EnvRegionItem(true, "1");
        EnvRegionItem nonProd = new EnvRegionItem(false, "1");
        // The latch is filled by hand for two regions. Prod region 1 succeeded with a clinic badge
        // and a certificate, while non-prod region 1 failed, so its clinic-test badge is dropped.
        DiscoveryCountDownLatch found = new DiscoveryCountDownLatch(2);
        found.addDiscoveredRegionResult(prod, true);
        found.addDiscoveredProvisionsByRegion(prod, List.of(badge("clinic", true)));
        found.addDiscoveredCertificate(prod, ServerDevice.credential("clinic"));
        found.addDiscoveredRegionResult(nonProd, false);
        found.addDiscoveredProvisionsByRegion(nonProd, List.of(badge("clinic-test", false)));

        // Applying the latch replaces the local lakeside badge with prod's clinic badge and
        // installs only prod's certificate.
        assertTrue(storage.shouldUpdate(found));
        List<ProvisionedTenant> badges = ProvisionedTenantStore.getAll();
        assertEquals(1, badges.size());
        assertEquals("clinic", badges.get(0).tenantId);
        assertTrue(CertUtil.hasClientCert(true, "1"));
        assertFalse(CertUtil.hasClientCert(false, "1"));
        assertTrue(IonAuthnApplication.isSSOPossible());   // never cleared by a region without the flag

        // A second call with the same latch, already applied, returns false.
        assertFalse(storage.shouldUpdate(found));
    }

    /** Reads the prod region's storage again, as the PROVISIONS_CHANGED receiver does; returns what the listener heard. */
    private String refresh(String regionId) {
        AtomicReference<String> heard = new AtomicReference<>();
        DeviceStorageUtil.retrieveRegionalDeviceStorageFromService(listener(heard::set), true, regionId);
        // The driver polls until the listener has spoken, so the value returned is set.
        driver.waitUntil("the region's answer", () -> heard.get() != null);
        return heard.get();
    }

    private static DeviceStorageUtil.DeviceStorageListener listener(java.util.function.Consumer<String> heard) {
        return new DeviceStorageUtil.DeviceStorageListener() {
            @Override
            public void alreadyInProgress() {
                heard.accept("already in progress");
            }

            @Override
            public void onComplete(boolean success) {
                heard.accept("complete " + success);
            }
        };
    }

    /**
     * idsp is derived from the tenant id, so "clinic" gives "clinic-idp". Every badge gets region
     * "1" and the same user global id, and prod picks the environment.
     */
    private static ProvisionedTenant badge(String tenantId, boolean prod) {
        ProvisionedTenant tenant = new ProvisionedTenant();
        tenant.tenantId = tenantId;
        tenant.idsp = tenantId + "-idp";
        tenant.regionId = "1";
        tenant.prod = prod;
        tenant.user = new ProvisionedTenant.ProvisionedTenantUser();
        tenant.user.globalId = "user-alice-0001";
        return tenant;
    }
}
