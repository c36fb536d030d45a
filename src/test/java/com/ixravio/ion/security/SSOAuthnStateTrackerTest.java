/*
 * Calls SSOAuthnStateTracker.onUserLogin twice against a session written straight into
 * IonAuthnSessionUtils, once with a tenant user and once without. A true result must come with a
 * started BiometricCreateWizardActivity, seen through the AboutAppActivity shadow, and false with
 * no started activity. After each test, SSOActivityTransmitter's activity scheduler is stopped.
 */
package com.ixravio.ion.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.gson.Gson;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.security.authentication.biometrics.BiometricCreateWizardActivity;
import com.ixravio.ion.session.AuthnResponse;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.testing.AppTest;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * At an SSO sign-in of a user with a PIN the tracker offers the biometric wizard on a personal badge, not on a
 * shared one.
 */
public class SSOAuthnStateTrackerTest extends AppTest {

    @Test
    public void signInOffersTheBiometricWizardUnlessTheBadgeIsShared() {
        // A set-up activity is built first so that the wizard's start intent can be read from its
        // shadow.
        AboutAppActivity screen = Robolectric.buildActivity(AboutAppActivity.class).setup().get();
        session(true);
        assertTrue(SSOAuthnStateTracker.onUserLogin(true));
        assertEquals(BiometricCreateWizardActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        session(false);
        assertFalse(SSOAuthnStateTracker.onUserLogin(true));
        // getNextStartedActivity consumes intents, so null here means the second login started
        // nothing new.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @After
    public void stopHeartbeat() {
        SSOActivityTransmitter.stopActivityScheduler();
    }

    /** alice's SSO session at Lakeside; on a personal badge (her global id) or a shared one (no user). */
    private void session(boolean personal) {
        // The two badge kinds differ only in whether user is set.
        ProvisionedTenant tenant = new ProvisionedTenant();
        tenant.tenantId = "lakeside";
        tenant.regionId = "1";
        tenant.prod = true;
        if (personal) {
            tenant.user = new ProvisionedTenant.ProvisionedTenantUser();
            tenant.user.globalId = "user-alice-0001";
        }
        IonAuthnSessionUtils.setTenant(tenant);
        // The response has a PIN, the biometric feature on and isSSOSession true, which leaves the
        // badge as the only factor that varies.
        IonAuthnSessionUtils.setAuthnResponse(IonApplication.getInstance(), new Gson().fromJson("{\"sessionId\":\"s1\",\"tenant\":\"lakeside\","
                + "\"user\":{\"username\":\"alice\",\"globalId\":\"user-alice-0001\",\"hasPin\":true},\"unlockRestrictionMode\":\"enabled\","
                + "\"features\":{\"authn/android/enable_biometric_unlock\":true},\"isSSOSession\":true,\"authzURI\":\""
                + server.baseUrl(true) + "\"}", AuthnResponse.class));
    }
}
