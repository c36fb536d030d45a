package com.ixravio.ion.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.Flows;

import org.junit.Test;

/**
 * A shared (userless) access code: the device is provisioned for the tenant without a user, the code stays
 * usable for other devices, and the one who set it up is signed out for the next user.
 */
public class AccessCodeSharedBadgeTest extends AppTest {

    @Test
    public void sharedCodeLeavesAUserlessBadgeForTheNextUser() throws Exception {
        Flows.enterAccessCode(driver, "CLINIC-SHARED");
        Flows.signIn(driver, browser, "alice", "alice-pass");

        driver.waitUntil("the clinic's login page again, alice signed out",
                () -> driver.top() instanceof LoginActivity && "logged_off".equals(server.sessions().get(0).status));
        assertEquals("valid", server.accessCodeState("CLINIC-SHARED"));
        ProvisionedTenant tenant = ProvisionedTenantStore.getAll().get(0);
        assertEquals("clinic", tenant.tenantId);
        assertNull(tenant.user.username);
        assertTrue(tenant.isSharedTenant());
    }
}
