package com.ixravio.ion.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.R;
import com.ixravio.ion.security.SSOLockInterstitialActivity;
import com.ixravio.ion.security.authentication.pin.PinCreateWizardActivity;
import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.Flows;
import com.ixravio.ion.testing.Screen;
import com.ixravio.ion.testing.Steps;

import org.junit.Test;

import java.util.List;

/**
 * Locking an SSO session from the menu: bob (no PIN) taps Lock; the server's session is locked and the lock screen
 * names his organization and him (no emergency button, as no app on the device takes the bypass); Continue opens
 * the sign-in page again, and signing in there unlocks the session (and offers a PIN again).
 */
public class LockSessionJobTest extends AppTest {

    @Test
    public void lockThenContinueSignsBackIn() throws Exception {
        Flows.signedIn(driver, browser, "LAKE-OPEN", "bob", "bob-pass");
        Screen.withText(driver.waitFor(PinCreateWizardActivity.class), "Not now").performClick();
        driver.finishAll();
        driver.launch();

        Steps.tapRow(driver, "Lock");
        SSOLockInterstitialActivity lock = driver.waitFor(SSOLockInterstitialActivity.class);
        assertEquals("locked", server.sessions().get(0).status);
        assertEquals(List.of("Lakeside Hospital", "Baker, Bob", "bob", "Continue", "Session locked"), Screen.texts(lock));
        assertEquals(View.INVISIBLE, lock.findViewById(R.id.inter_emergency_call_button).getVisibility());

        Screen.withText(lock, "Continue").performClick();
        driver.waitUntil("the sign-in page", () -> !driver.external().isEmpty());
        String page = driver.takeExternal().getDataString();
        assertTrue(page, page.startsWith(server.baseUrl(true) + "/api/v2/authn/"));
        String back = browser.signIn(page, "bob", "bob-pass");
        driver.start(new Intent(Intent.ACTION_VIEW, Uri.parse(back)));

        driver.waitUntil("the session unlocked", () -> "unlocked".equals(server.sessions().get(0).status)
                && IonAuthnApplication.getInstance().getAuthnState() == AuthnState.LOGGED_IN);
        driver.waitFor(PinCreateWizardActivity.class);   // signed in again, he is offered a PIN again
    }
}
