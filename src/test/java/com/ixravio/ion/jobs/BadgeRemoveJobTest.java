package com.ixravio.ion.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.security.GettingStartedActivity;
import com.ixravio.ion.security.LoginActivity;
import com.ixravio.ion.security.TenantManagementActivity;
import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.Flows;
import com.ixravio.ion.testing.Screen;
import com.ixravio.ion.testing.ServerDevice;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Job: remove a badge. A long press on it asks to confirm; Remove signs the user in once more (the deprovisioning
 * login), then the device's authorization for the tenant is deleted on the server, the badge leaves the store, a
 * toast confirms, and with no badge left Getting Started opens.
 */
public class BadgeRemoveJobTest extends AppTest {

    @Test
    public void aLongPressRemovesTheBadgeAfterASignIn() throws Exception {
        ServerDevice.put(server, "clinic/alice");
        ServerDevice.warmUp();
        driver.launch();
        driver.waitFor(LoginActivity.class).onBackPressed();   // not now: the badge list instead

        TenantManagementActivity badges = driver.waitFor(TenantManagementActivity.class);
        driver.waitUntil("the badge listed", () -> Screen.texts(driver.top()).contains("Riverside Clinic"));
        Screen.row(badges, "Riverside Clinic").performLongClick();
        List<String> asked = Screen.texts(badges);
        assertTrue(asked.toString(), asked.containsAll(List.of("Remove organization", "Keep", "Remove")));
        Screen.withText(badges, "Remove").performClick();

        Flows.signIn(driver, browser, "alice", "alice-pass");
        driver.waitFor(GettingStartedActivity.class);
        assertEquals(List.of("clinic/alice"), server.deprovisions());
        assertTrue(ProvisionedTenantStore.getAll().isEmpty());
        assertEquals("Organization removed", ShadowToast.getTextOfLatestToast());
    }
}
