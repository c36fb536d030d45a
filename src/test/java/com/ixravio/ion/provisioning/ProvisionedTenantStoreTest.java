/*
 * Drives the static ProvisionedTenantStore with badges built by badge(). The tests cover how a
 * badge is keyed and found, filtering by environment and region, what removing a region's last
 * badge does to its certificate and broadcasts, how update copies fields from a sign-in response,
 * and a badge added by another thread while a region is replaced. Every test starts from the store
 * state that the @Before method resets.
 */
package com.ixravio.ion.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;

import com.google.gson.Gson;
import com.ixravio.ion.security.DeviceStorageUtil;
import com.ixravio.ion.security.RegionUtil;
import com.ixravio.ion.session.AuthnResponse;
import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.ServerDevice;
import com.ixravio.ion.util.CertUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The provisioned tenant store (the badges): its key, region filter, removal and update rules. */
public class ProvisionedTenantStoreTest extends AppTest {

    @Before
    public void emptyStore() {
        // Clears the static storage map the store keeps badges in, so the counts each test asserts
        // are not affected by badges from earlier tests in the JVM.
        DeviceStorageUtil.deviceStorageMap = null;
    }

    @Test
    public void aBadgeIsKeyedByTenantIdspAndUser() throws Exception {
        // Same tenant, idsp and user both times, so the second add replaces the first: one badge
        // with the new display.
        ProvisionedTenantStore.add(badge("clinic", "clinic-directory", "user-alice-0001", "1"));
        ProvisionedTenant renamed = badge("clinic", "clinic-directory", "user-alice-0001", "1");
        renamed.tenantDisplay = "Riverside Clinic North";
        ProvisionedTenantStore.add(renamed);
        assertEquals(List.of("Riverside Clinic North"), displays());

        // These differ only in user (bob), in having no user, or in idsp, so each is a new key: 1
        // + 3 = 4 badges.
        ProvisionedTenantStore.add(badge("clinic", "clinic-directory", "user-bob-0002", "1"));
        ProvisionedTenantStore.add(badge("clinic", "clinic-directory", null, "1"));
        ProvisionedTenantStore.add(badge("clinic", "other-directory", "user-alice-0001", "1"));
        assertEquals(4, ProvisionedTenantStore.getAll().size());

        // A null globalId is a key of its own: asking with null finds the badge without a user.
        assertNull(ProvisionedTenantStore.findTenant("clinic", "clinic-directory", null).user.globalId);
        assertEquals("user-bob-0002", ProvisionedTenantStore.findTenant("clinic", "clinic-directory", "user-bob-0002").user.globalId);
        // An unknown user gives null; the lookup does not fall back to the badge without a user.
        assertNull(ProvisionedTenantStore.findTenant("clinic", "clinic-directory", "user-carol-0003"));
        // An idsp equal to the tenant id counts as none.
        ProvisionedTenantStore.add(badge("lakeside", "lakeside", "user-bob-0002", "1"));
        // The badge was added with idsp "lakeside", the same as its tenant id. It is found by
        // asking with a null idsp, and its stored idsp is still "lakeside".
        assertEquals("lakeside", ProvisionedTenantStore.findTenant("lakeside", null, "user-bob-0002").idsp);
    }

    @Test
    public void getAllFromRegionKeepsThatEnvironmentsAndRegionsBadges() throws Exception {
        ProvisionedTenantStore.add(badge("clinic", "clinic-directory", "user-alice-0001", "1"));
        ProvisionedTenantStore.add(badge("lakeside", "lakeside-sso", "user-bob-0002", "2"));
        // Same tenant, user and region as the first badge but a different idsp, so a separate
        // badge; only its prod flag is false.
        ProvisionedTenant test = badge("clinic", "clinic-test", "user-alice-0001", "1");
        test.prod = false;
        ProvisionedTenantStore.add(test);

        // The filter uses both the prod flag and the region. Of the three badges, prod/1, prod/2
        // and non-prod/1 each match exactly one, and non-prod/2 matches none.
        assertEquals("clinic-directory", single(ProvisionedTenantStore.getAllFromRegion(true, "1")).idsp);
        assertEquals("lakeside", single(ProvisionedTenantStore.getAllFromRegion(true, "2")).tenantId);
        ProvisionedTenant nonProd = single(ProvisionedTenantStore.getAllFromRegion(false, "1"));
        assertEquals("clinic-test", nonProd.idsp);
        assertFalse(nonProd.prod);
        assertTrue(ProvisionedTenantStore.getAllFromRegion(false, "2").isEmpty());
    }

    @Test
    public void removingTheRegionsLastBadgeDropsItsCertificateAndTellsTheOtherApps() throws Exception {
        // Stores a prod client certificate for region 1 before any badge is removed.
        CertUtil.saveClientCertificate(ServerDevice.credential("clinic"), true, "1");
        ProvisionedTenant alice = badge("clinic", "clinic-directory", "user-alice-0001", "1");
        ProvisionedTenant bob = badge("clinic", "clinic-directory", "user-bob-0002", "1");
        ProvisionedTenantStore.add(alice);
        ProvisionedTenantStore.add(bob);
        // Gives the server a badge that a refresh would bring in. The empty store at the end
        // therefore shows that no refresh followed the broadcasts.
        ServerDevice.put(server, "lakeside/bob");   // what a refresh from the server would bring

        // Bob's badge still covers region 1, so the certificate stays; settle lets any work
        // started by the removal finish before the check.
        ProvisionedTenantStore.remove(alice);
        driver.settle();
        assertTrue(CertUtil.hasClientCert(true, "1"));
        // Bob was the last badge of prod region 1, so the certificate goes.
        ProvisionedTenantStore.remove(bob);
        driver.settle();
        assertFalse(CertUtil.hasClientCert(true, "1"));

        List<Intent> sent = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (ProvisionedTenantStore.PROVISIONS_CHANGED_ACTION.equals(intent.getAction())) {
                sent.add(intent);
            }
        }
        // One PROVISIONS_CHANGED_ACTION broadcast per removal. The second one, for the last badge,
        // carries region "1" and prod true.
        assertEquals(2, sent.size());
        assertEquals("1", sent.get(1).getStringExtra("REGION_EXTRA"));
        assertTrue(sent.get(1).getBooleanExtra("ENVIRONMENT_EXTRA", false));
        // The app's own receiver lets its own broadcasts pass: no refresh from the server follows.
        Thread.sleep(300);
        // The sleep before this line gives a refresh that the broadcast might start time to land,
        // so the empty check below would catch it.
        driver.settle();
        assertTrue(ProvisionedTenantStore.getAll().isEmpty());
    }

    @Test
    public void updateTakesTheSignedInUsersNamesBadgeColourAndIdpDescription() throws Exception {
        ProvisionedTenantStore.add(badge("clinic", "clinic-directory", "user-alice-0001", "1"));
        AuthnResponse auth = new Gson().fromJson("{\"user\": {\"username\": \"alice\", \"globalId\": \"user-alice-0001\","
                + " \"openId\": \"user-alice-0001\", \"firstName\": \"Alicia\", \"lastName\": \"Archer-Lee\"},"
                + " \"badgeColor\": \"#FF0000\", \"idspDescription\": \"Riverside Staff\"}", AuthnResponse.class);

        // The response supplies names, a badge colour and an idsp description, and the asserts
        // below show what the stored badge takes from it.
        ProvisionedTenantStore.update("clinic", "clinic-directory", false, auth);

        ProvisionedTenant updated = single(ProvisionedTenantStore.getAll());
        // The full name is built as "last, first": "Archer-Lee, Alicia".
        assertEquals("Archer-Lee, Alicia", updated.user.fullName);
        assertEquals("Alicia", updated.user.firstName);
        // "#FF0000" is stored as the colour int, equal to Color.RED.
        assertEquals(Color.RED, updated.tenantColor);
        assertEquals("Riverside Staff", updated.idspDescription);
        // The display name is not in the response and stays as badge() set it.
        assertEquals("Riverside Clinic", updated.tenantDisplay);
    }

    @Test
    public void aBadgeAddedWhileARegionIsReplacedIsKept() throws Exception {
        // Before the replace the store holds alice's badge in region 1; bob's region-1 badge
        // arrives from the adder thread while the replace runs.
        ProvisionedTenantStore.add(badge("clinic", "clinic-directory", "user-alice-0001", "1"));
        Thread adder = new Thread(() -> {
            try {
                ProvisionedTenantStore.add(badge("clinic", "clinic-directory", "user-bob-0002", "1"));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        // The server's badges for region 2; another thread adds a badge while they are taken in.
        List<ProvisionedTenant> regionTwo = new ArrayList<>(List.of(badge("lakeside", "lakeside-sso", "user-bob-0002", "2"))) {
            // Starts the adder from inside whatever call of toArray replaceForRegion makes on this
            // list, so the add overlaps the replace. join(500) bounds the wait in case the add
            // must wait for the replace to finish.
            @Override
            public Object[] toArray() {
                adder.start();
                try {
                    adder.join(500);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                return super.toArray();
            }
        };

        ProvisionedTenantStore.replaceForRegion(new RegionUtil.EnvRegionItem(true, "2"), regionTwo);
        // Waits for the add in case it was still blocked when the 500 ms ran out.
        adder.join();
        // Alice and bob in region 1 plus lakeside in region 2: the replace of region 2 must not
        // lose bob's concurrent add.
        assertEquals(3, ProvisionedTenantStore.getAll().size());
    }

    private static ProvisionedTenant badge(String tenantId, String idsp, String globalId, String regionId) {
        ProvisionedTenant tenant = new ProvisionedTenant();
        tenant.tenantId = tenantId;
        // Only "clinic" gets "Riverside Clinic"; any other tenant id gets "Lakeside Hospital".
        tenant.tenantDisplay = tenantId.equals("clinic") ? "Riverside Clinic" : "Lakeside Hospital";
        tenant.idsp = idsp;
        tenant.regionId = regionId;
        // Every badge starts as prod; a test sets prod to false where it needs a non-prod badge.
        tenant.prod = true;
        tenant.user = new ProvisionedTenant.ProvisionedTenantUser();
        tenant.user.globalId = globalId;
        return tenant;
    }

    private static List<String> displays() {
        List<String> displays = new ArrayList<>();
        for (ProvisionedTenant tenant : ProvisionedTenantStore.getAll()) {
            displays.add(tenant.tenantDisplay);
        }
        return displays;
    }

    private static ProvisionedTenant single(List<ProvisionedTenant> tenants) {
        // On failure the message lists the tenants that were found.
        assertEquals(tenants.toString(), 1, tenants.size());
        return tenants.get(0);
    }
}
