/*
 * Signs bob in, declines PIN creation with "Not now" and returns to the settings menu to check its
 * rows and their order. It then opens About, then Create PIN, and finally relaunches the app to
 * log out. rows() reads the menu's ListView items as strings.
 */
package com.ixravio.ion.jobs;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.ixravio.android.orion.SettingsActivity;
import com.ixravio.ion.security.AboutAppActivity;
import com.ixravio.ion.security.R;
import com.ixravio.ion.security.authentication.pin.PinCreateWizardActivity;
import com.ixravio.ion.security.authentication.pin.PinEntryActivity;
import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.Flows;
import com.ixravio.ion.testing.Screen;
import com.ixravio.ion.testing.Steps;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings menu (the launcher screen) of bob, signed in with the web login and without a PIN: Create PIN,
 * About and Log out, each reaching its screen or action.
 */
public class SettingsMenuJobTest extends AppTest {

    @Test
    public void eachRowReachesItsScreen() throws Exception {
        Flows.signedIn(driver, browser, "CLINIC-OPEN", "bob", "bob-pass");
        Screen.withText(driver.waitFor(PinCreateWizardActivity.class), "Not now").performClick();
        SettingsActivity menu = Steps.backTo(driver, SettingsActivity.class);
        // List equality checks count and order, so an extra row or a swapped pair fails.
        assertEquals(List.of("Create PIN", "About", "Log out"), rows(menu));

        Steps.tapRow(driver, "About");
        driver.waitFor(AboutAppActivity.class);
        Steps.backTo(driver, SettingsActivity.class);

        Steps.tapRow(driver, "Create PIN");
        driver.waitFor(PinEntryActivity.class);
        Steps.waitForText(driver, "Create PIN");
        driver.top().onBackPressed();   // the menu closed when the PIN screen opened
        driver.settle();

        // The menu is gone, so the only way back to its Log out row is a fresh launch.
        driver.launch();
        driver.waitFor(SettingsActivity.class);
        Steps.tapRow(driver, "Log out");
        // The condition holds when the server has no sessions left or when the first one is marked
        // logged_off.
        driver.waitUntil("the session logged off", () -> server.sessions().isEmpty()
                || "logged_off".equals(server.sessions().get(0).status));
    }

    /**
     * Casts each ListView item to String, so a non-string item throws ClassCastException and fails
     * the test.
     */
    private static List<String> rows(SettingsActivity menu) {
        ListView list = menu.findViewById(R.id.ionSettingsListView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add((String) list.getItemAtPosition(i));
        }
        return rows;
    }
}
