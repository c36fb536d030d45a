package com.ixravio.ion.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.security.AccessCodeActivity;
import com.ixravio.ion.security.DeviceStorageUtil;
import com.ixravio.ion.security.GettingStartedActivity;
import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.Flows;

import org.junit.Test;

import java.util.Map;

/**
 * Provisioning a fresh device: Getting Started, the access code (its region asked of the server), the
 * tenant's credential, the user's sign-in and the claim of the code; the tenant and the certificate are kept
 * on the device and in its storage on the server.
 */
public class ProvisioningJobTest extends AppTest {

    @Test
    public void accessCodeProvisionsTheDeviceForTheSignedInUser() throws Exception {
        Activity next = Flows.signedIn(driver, browser, "CLINIC-OPEN", "alice", "alice-pass");

        assertFalse(next instanceof GettingStartedActivity || next instanceof AccessCodeActivity);
        assertEquals("claimed", server.accessCodeState("CLINIC-OPEN"));
        ProvisionedTenant tenant = ProvisionedTenantStore.getAll().get(0);
        assertEquals("clinic/1/true/alice", tenant.tenantId + "/" + tenant.regionId + "/" + tenant.prod + "/" + tenant.user.username);
        Map<String, String> stored = server.deviceStorage(true, DeviceStorageUtil.getDeviceId());
        assertTrue(stored.get("PROVISIONED_TENANT_STORE_KEY").contains("\"alice\""));
        assertTrue(stored.get("CERT_SERIAL_NUMBERS_KEY").contains("PROD_1"));
    }
}
