package com.ixravio.ion.security.authentication.pin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;

import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.Flows;
import com.ixravio.ion.testing.Screen;
import com.ixravio.ion.testing.Steps;

import org.junit.Test;

import java.util.List;

/**
 * Rules of the PIN entry in the create flow (bob, no PIN, from the wizard): digits typed before the entry was
 * paused are drawn in their blocks again when it resumes; a confirmation that differs from the first entry is
 * refused and both entries start over.
 */
public class PinEntryFragmentTest extends AppTest {

    @Test
    public void typedDigitsAreRedrawnOnResumeAndAMismatchStartsOver() throws Exception {
        Flows.signedIn(driver, browser, "CLINIC-OPEN", "bob", "bob-pass");
        Screen.withText(driver.waitFor(PinCreateWizardActivity.class), "Create PIN").performClick();
        PinEntryActivity entry = driver.waitFor(PinEntryActivity.class);

        Steps.typePin(driver, "13");
        Steps.later(driver, 800);   // the blocks hide their digits
        List<String> shown = Screen.texts(entry);
        assertFalse(shown.contains("1") || shown.contains("3"));
        pauseAndResume(entry.getSupportFragmentManager());
        shown = Screen.texts(entry);
        assertTrue(shown.toString(), shown.contains("1") && shown.contains("3"));

        Steps.typePin(driver, "57");
        Steps.later(driver, 800);
        Steps.waitForText(driver, "Confirm PIN");
        Steps.typePin(driver, "1358");
        Steps.waitForText(driver, "The PINs do not match. Try again.");
        assertNull(server.pin("bob"));

        Steps.typePin(driver, "2468");
        Steps.later(driver, 800);
        Steps.waitForText(driver, "Confirm PIN");
        Steps.typePin(driver, "2468");
        Steps.waitForText(driver, "PIN created");
        assertEquals("2468", server.pin("bob"));
    }

    /** The fragment alone goes to paused and back, as its manager does when it caps the fragment's lifecycle. */
    private void pauseAndResume(FragmentManager fragments) {
        Fragment fragment = fragments.getFragments().get(0);
        fragments.beginTransaction().setMaxLifecycle(fragment, Lifecycle.State.STARTED).commitNow();
        fragments.beginTransaction().setMaxLifecycle(fragment, Lifecycle.State.RESUMED).commitNow();
        driver.settle();
    }
}
