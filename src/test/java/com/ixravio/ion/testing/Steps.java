package com.ixravio.ion.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.ixravio.android.orion.SettingsActivity;
import com.ixravio.ion.security.R;
import com.ixravio.ion.security.authentication.biometrics.BiometricCreateWizardActivity;

import java.time.Duration;

/** What a signed-in user does on the screens: Back, a menu row, PIN digits, waiting a moment. */
public final class Steps {
    private Steps() {
    }

    /** Presses Back on each screen until one of the given type is on top (at most 8 times). */
    public static <T extends Activity> T backTo(AppDriver driver, Class<T> type) {
        for (int i = 0; i < 8 && !type.isInstance(driver.top()) && driver.top() != null; i++) {
            driver.top().onBackPressed();
            driver.settle();
        }
        return driver.waitFor(type);
    }

    /** Taps the row of the top screen's settings list that shows the label. */
    public static void tapRow(AppDriver driver, String label) {
        ListView list = driver.top().findViewById(R.id.ionSettingsListView);
        for (int i = 0; i < list.getCount(); i++) {
            if (label.equals(list.getItemAtPosition(i))) {
                shadowOf(list).performItemClick(i);
                driver.settle();
                return;
            }
        }
        throw new AssertionError("No row \"" + label + "\" in " + Screen.texts(driver.top()));
    }

    /** Types the digits, one key at a time, into the PIN field of the top screen. */
    public static void typePin(AppDriver driver, String digits) {
        EditText field = driver.top().findViewById(R.id.pin_entry_field);
        for (char digit : digits.toCharArray()) {
            field.append(String.valueOf(digit));
        }
        driver.settle();
    }

    /** Lets the given time pass on the main thread (delayed steps of a screen run). */
    public static void later(AppDriver driver, long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        driver.settle();
    }

    /** Waits until the top screen (or its dialog) shows the text. */
    public static void waitForText(AppDriver driver, String text) {
        driver.waitUntil("\"" + text + "\" shown", () -> driver.top() != null && Screen.texts(driver.top()).contains(text));
    }

    /** Turns biometric unlock on in the wizard that follows a login, then goes back to the settings menu. */
    public static void turnOnBiometricUnlock(AppDriver driver) {
        Screen.withText(driver.waitFor(BiometricCreateWizardActivity.class), "Turn on biometric unlock").performClick();
        waitForText(driver, "Biometric unlock on");
        Screen.withText(driver.top(), "Done").performClick();
        backTo(driver, SettingsActivity.class);
    }
}
