package com.ixravio.ion.jobs;

import android.content.Intent;

import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.security.GettingStartedActivity;
import com.ixravio.ion.security.TenantManagementActivity;
import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.Screen;
import com.ixravio.ion.testing.ServerDevice;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Job: another app of the device changed the device's badges and broadcasts PROVISIONS_CHANGED for the region; the
 * app reads the region's device storage from the server again and, being in front and signed out, starts over:
 * instead of Getting Started the user now has the badges.
 */
public class ProvisionsChangedJobTest extends AppTest {

    @Test
    public void anotherAppsProvisioningBringsItsBadgesHere() throws Exception {
        ServerDevice.warmUp();
        driver.launch();
        driver.waitFor(GettingStartedActivity.class);

        ServerDevice.put(server, "lakeside/bob", "clinic/alice");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ProvisionedTenantStore.PROVISIONS_CHANGED_ACTION)
                .putExtra("REGION_EXTRA", "1").putExtra("ENVIRONMENT_EXTRA", true));

        driver.waitFor(TenantManagementActivity.class);
        driver.waitUntil("both badges listed", () -> Screen.texts(driver.top()).contains("Riverside Clinic")
                && Screen.texts(driver.top()).contains("Lakeside Hospital"));
    }
}
