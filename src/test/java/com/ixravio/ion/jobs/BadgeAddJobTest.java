package com.ixravio.ion.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.ixravio.ion.security.AccessCodeActivity;
import com.ixravio.ion.security.R;
import com.ixravio.ion.security.TenantManagementActivity;
import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.Flows;
import com.ixravio.ion.testing.Screen;
import com.ixravio.ion.testing.ServerDevice;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

/**
 * Job: add a badge. The badge screen's menu item opens the access code screen (and closes the badge screen); the
 * code and a sign-in provision one more badge next to the others, and the device's storage on the server then holds
 * all of them.
 */
public class BadgeAddJobTest extends AppTest {

    @Test
    public void theMenuLeadsToTheAccessCodeAndTheNewBadgeJoinsTheOthers() throws Exception {
        ServerDevice.put(server, "lakeside/bob", "clinic/alice");
        ServerDevice.warmUp();
        driver.launch();
        TenantManagementActivity badges = driver.waitFor(TenantManagementActivity.class);
        driver.waitUntil("the badges listed", () -> Screen.texts(driver.top()).contains("Riverside Clinic"));

        shadowOf(badges).clickMenuItem(R.id.menu_item_add_location);
        AccessCodeActivity accessCode = driver.waitFor(AccessCodeActivity.class);
        assertTrue(badges.isFinishing() || badges.isDestroyed());
        ((EditText) accessCode.findViewById(R.id.editTextAccessCode)).setText("CLINIC-OPEN");
        accessCode.findViewById(R.id.btnSubmit).performClick();
        Flows.signIn(driver, browser, "bob", "bob-pass");

        driver.waitUntil("the new badge on the server", () -> ServerDevice.badges(server).size() == 3);
        assertEquals(Set.of("lakeside/bob", "clinic/alice", "clinic/bob"), new HashSet<>(ServerDevice.badges(server)));
    }
}
