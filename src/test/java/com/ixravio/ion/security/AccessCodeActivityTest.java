/*
 * Drives the access code screen through the app's own launch path and the sign-in server from
 * AppTest. Each test then checks the dialogs, the server's record of each code and the device's
 * stored tenants. openAccessCode launches the app and taps Get Started, so each test starts on a
 * fresh screen. submit types a code and taps submit, and refused builds on it: it waits for the
 * dialog text, taps the named button and lets the driver settle before the next step. menuTitle
 * rebuilds the options menu before reading it, because the switch item's title depends on the
 * screen's environment.
 */
package com.ixravio.ion.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.ixravio.ion.apiclient.provisioning.TenantCredential;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.Flows;
import com.ixravio.ion.testing.Screen;
import com.ixravio.ion.testing.Steps;
import com.ixravio.ion.util.CertUtil;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.SignInServer;

/**
 * The access code screen's rules: the message for each code the server refuses, the region read from the
 * code, a code issued to another user (web login), backing out of the sign-in, "I don't have a code", the
 * non-production switch and a submit while the server cannot be reached.
 */
public class AccessCodeActivityTest extends AppTest {

    @Test
    public void codesTheServerRefusesShowWhy() {
        AccessCodeActivity screen = openAccessCode();
        // The submit button starts disabled while the code field is empty, so this check must run
        // before any text is set.
        assertFalse(screen.findViewById(R.id.btnSubmit).isEnabled());   // nothing typed yet
        refused(screen, "NOPE", "The access code NOPE is not valid.", "Retry");
        refused(screen, "CLINIC-CLAIMED", "The access code CLINIC-CLAIMED has already been used.", "Retry");
        refused(screen, "CLINIC-EXPIRED", "The access code CLINIC-EXPIRED has expired.", "Retry");
        // A revoked code only offers OK, which leaves the screen.
        refused(screen, "CLINIC-REVOKED", "The access code CLINIC-REVOKED has been revoked.", "OK");
        // OK on the revoked code's dialog returns to Getting Started, and none of the four
        // refusals stored a tenant on the device.
        driver.waitFor(GettingStartedActivity.class);
        assertTrue(ProvisionedTenantStore.getAll().isEmpty());
    }

    @Test
    public void credentialWithoutColourGetsTheBlueBadge() {
        AccessCodeActivity screen = openAccessCode();
        TenantCredential credential = new TenantCredential();
        credential.tenantId = "clinic";

        // convertTenant is called directly, with a credential that carries only a tenant id, so
        // the badge colour can only come from the DomainBlue resource resolved against the screen.
        ProvisionedTenant tenant = AccessCodeActivity.convertTenant(credential, true, screen);

        assertEquals(ContextCompat.getColor(screen, R.color.DomainBlue), tenant.tenantColor);
    }

    @Test
    public void regionInTheCodeSkipsTheServersRegionLookup() {
        // A copy-on-write list lets the queue's listener add entries while the test thread reads
        // them without a shared lock.
        List<String> asked = new CopyOnWriteArrayList<>();
        AccessCodeActivity screen = openAccessCode();
        // Only access code requests are recorded, so other traffic on the queue cannot shift the
        // two indexes checked below.
        IonApplication.getInstance().getQueue().addRequestFinishedListener(request -> {
            if (request.getUrl().contains("/access_codes/")) {
                asked.add(request.getUrl());
            }
        });

        // Worked case: "1-NOPE" carries region 1, so its request goes straight to the prod code
        // check with a device description. Plain "NOPE" has no region, so its only request is the
        // region lookup, which the server refuses.
        refused(screen, "1-NOPE", "The access code 1-NOPE is not valid.", "Retry");
        refused(screen, "NOPE", "The access code NOPE is not valid.", "Retry");

        // Exactly two requests, one per code, show that neither submission also made the other
        // kind of call.
        assertEquals(2, asked.size());
        assertTrue(asked.get(0), asked.get(0).startsWith(server.baseUrl(true) + "/devices/access_codes/1-NOPE?device_description="));
        assertEquals(server.baseUrl(true) + "/devices/access_codes/NOPE/region", asked.get(1));
    }

    @Test
    public void codeIssuedToAnotherUserIsNotClaimed() throws Exception {
        Flows.enterAccessCode(driver, "CLINIC-ALICE");
        Flows.signIn(driver, browser, "bob", "bob-pass");

        // A code issued to one user and signed in with another must neither claim the code nor
        // provision the device, and the user stays on the code screen.
        Steps.waitForText(driver, "The access code CLINIC-ALICE was issued to another user.");
        assertTrue(driver.top() instanceof AccessCodeActivity);
        assertEquals("valid", server.accessCodeState("CLINIC-ALICE"));
        assertTrue(ProvisionedTenantStore.getAll().isEmpty());
    }

    @Test
    public void backingOutOfTheSignInDropsTheCredentialAndLeavesTheCodeUnclaimed() {
        Flows.enterAccessCode(driver, "CLINIC-OPEN");
        driver.waitFor(LoginActivity.class);
        // Region 1's prod client certificate is already installed once the login screen shows, so
        // the Back check below has something to remove.
        assertTrue(CertUtil.hasClientCert(true, "1"));

        driver.top().onBackPressed();
        driver.waitFor(AccessCodeActivity.class);
        // Backing out removes every client certificate, not only region 1's, and the code stays
        // valid for a later attempt.
        assertFalse(CertUtil.hasAnyClientCerts());
        assertEquals("valid", server.accessCodeState("CLINIC-OPEN"));
    }

    @Test
    public void withoutACodeTheUserIsToldHowToGetOne() {
        openAccessCode();
        Screen.withText(driver.top(), "I don't have a code").performClick();

        AccessRequestActivity request = driver.waitFor(AccessRequestActivity.class);
        assertEquals("Get an access code", request.getTitle().toString());
        // Back from the request screen must return to the access code screen.
        request.onBackPressed();
        driver.waitFor(AccessCodeActivity.class);
    }

    @Test
    public void nonProductionCodesGoToTheNonProductionServer() {
        AccessCodeActivity prod = openAccessCode();
        // The title flips with the environment, and the rebuilt screen shows its own prompt text.
        assertEquals("Switch to non-production", menuTitle(prod));
        shadowOf(prod).clickMenuItem(R.id.menu_item_switch_app);

        AccessCodeActivity nonProd = driver.waitFor(AccessCodeActivity.class);
        assertTrue(Screen.texts(nonProd).contains("Enter the access code you received for the non-production environment."));
        assertEquals("Switch to production", menuTitle(nonProd));
        // The clinic's code is a production one: the non-production server does not know it.
        refused(nonProd, "CLINIC-OPEN", "The access code CLINIC-OPEN is not valid.", "Retry");

        shadowOf(nonProd).clickMenuItem(R.id.menu_item_switch_app);
        AccessCodeActivity back = driver.waitFor(AccessCodeActivity.class);
        assertTrue(Screen.texts(back).contains("Enter the access code you received from your organization."));
        // After switching back, the same code the non-production server refused is accepted and
        // leads to login.
        submit(back, "CLINIC-OPEN");
        driver.waitFor(LoginActivity.class);
    }

    @Test
    public void offlineSubmitCanBeRetriedOnceTheServerAnswers() throws Exception {
        AccessCodeActivity screen = openAccessCode();
        // With the server stopped, the submit ends in a connection error dialog rather than a
        // refusal message.
        server.stop();
        submit(screen, "CLINIC-OPEN");
        driver.waitUntil("the connection error", Flows::dialogShown);

        // The restarted server is assigned back to the field so later uses of server refer to it;
        // Retry resends the code without retyping.
        server = SignInServer.start();
        Screen.withText(screen, "Retry").performClick();
        driver.waitFor(LoginActivity.class);
    }

    private AccessCodeActivity openAccessCode() {
        driver.launch();
        driver.waitFor(GettingStartedActivity.class).findViewById(R.id.btnGetStarted).performClick();
        return driver.waitFor(AccessCodeActivity.class);
    }

    private static void submit(AccessCodeActivity screen, String code) {
        ((EditText) screen.findViewById(R.id.editTextAccessCode)).setText(code);
        // The text is set first because the submit button stays disabled while the field is empty.
        screen.findViewById(R.id.btnSubmit).performClick();
    }

    /** Submits the code, waits for the message and taps the dialog's button. */
    private void refused(AccessCodeActivity screen, String code, String message, String button) {
        submit(screen, code);
        Steps.waitForText(driver, message);
        Screen.withText(screen, button).performClick();
        // Settling lets the dialog close and any screen change finish before the caller submits
        // again or checks where it landed.
        driver.settle();
    }

    private static String menuTitle(Activity activity) {
        // Invalidating makes the activity rebuild its menu, so the shadow's menu reflects the
        // current environment and not the first one built.
        activity.invalidateOptionsMenu();
        return shadowOf(activity).getOptionsMenu().findItem(R.id.menu_item_switch_app).getTitle().toString();
    }
}
