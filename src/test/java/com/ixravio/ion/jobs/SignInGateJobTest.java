package com.ixravio.ion.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.ixravio.android.orion.SettingsActivity;
import com.ixravio.ion.security.GettingStartedActivity;
import com.ixravio.ion.security.LoginActivity;
import com.ixravio.ion.security.R;
import com.ixravio.ion.security.authentication.biometrics.BiometricCreateWizardActivity;
import com.ixravio.ion.security.authentication.pin.PinUnlockActivity;
import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.Flows;
import com.ixravio.ion.testing.Screen;
import com.ixravio.ion.testing.Steps;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

/**
 * The sign-in gate of the launcher screen (an IonAuthnActivity), as the web-login tenant's user meets it each time
 * she opens the app: Getting Started on a new device, the menu while signed in, the PIN screen once the session has
 * been idle for the lock timeout (15 min), the login page once she has signed out.
 */
public class SignInGateJobTest extends AppTest {

    @Test
    public void openingTheAppGoesWhereTheSessionStands() throws Exception {
        driver.launch();
        driver.waitFor(GettingStartedActivity.class);

        Flows.signedIn(driver, browser, "CLINIC-OPEN", "alice", "alice-pass");
        shadowOf(driver.waitFor(BiometricCreateWizardActivity.class)).clickMenuItem(R.id.biometric_skip_menu);
        reopen();
        driver.waitFor(SettingsActivity.class);

        ShadowSystemClock.advanceBy(Duration.ofMinutes(15));
        reopen();
        assertEquals(List.of("Alice Archer", "Riverside Clinic", "Enter PIN"), Screen.texts(driver.waitFor(PinUnlockActivity.class)));
        Steps.typePin(driver, "2580");
        driver.waitFor(SettingsActivity.class);

        Steps.tapRow(driver, "Log out");
        driver.waitFor(LoginActivity.class);
        reopen();
        driver.waitFor(LoginActivity.class);
        assertEquals("logged_off", server.sessions().get(0).status);
    }

    /** The user leaves the app and opens it again from the launcher. */
    private void reopen() {
        driver.finishAll();
        driver.launch();
    }
}
