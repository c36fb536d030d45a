/*
 * Checks TimeoutTracker's static rules against an installed session of alice at the clinic. The
 * setup installs that session, clears the tracker with a logout, and installs the session again.
 * Each test then calls the tracker's static methods and reads the outcome from getCurrentState,
 * pinLockInactivityMs or the broadcasts Robolectric recorded. The session helper builds a personal
 * or shared badge, afterEvent replays one sign-in or sign-out from another app, and
 * activityBroadcasts counts plain activity reports.
 */
package com.ixravio.ion.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.security.authentication.biometrics.BiometricCreateWizardActivity;
import com.ixravio.ion.session.AuthnResponse;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.SharedInactivityReceiver;
import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.TestBuildSettings;
import com.ixravio.ion.util.CertUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.FileReader;
import java.time.Duration;

/**
 * The rules of the inactivity tracker for a web-login session of alice at the clinic: the order of the state
 * checks, which lock timeout applies, how often activity is shared, which events from other apps lock the session,
 * and the biometric offer at sign-in.
 */
public class TimeoutTrackerTest extends AppTest {
    private IonApplication app;

    @Before
    public void aliceAtTheClinic() throws Exception {
        app = IonApplication.getInstance();
        session(true);
        // The logout runs and the main looper is idled so any work the logout posts is finished
        // before the second session call installs alice's session again; each test starts
        // signed-in-ready, not logged out.
        TimeoutTracker.onUserLogout();   // no record left from an earlier test
        shadowOf(Looper.getMainLooper()).idle();
        session(true);
    }

    @Test
    public void stateChecksRunFromCertificateToLockFlag() throws Exception {
        // A stored session is not enough: without a client certificate the state is
        // NO_CERTIFICATE, whatever else is set.
        assertEquals(AuthnState.NO_CERTIFICATE, TimeoutTracker.getCurrentState());
        JsonObject data = new Gson().fromJson(new FileReader("stubs/standin/signin-data.json"), JsonObject.class);
        CertUtil.saveClientCertificate(data.getAsJsonArray("tenants").get(0).getAsJsonObject().get("credential").getAsString(), true, "1");
        assertEquals(AuthnState.PIN_REQUIRED, TimeoutTracker.getCurrentState());   // a session restored without a sign-in

        TimeoutTracker.onUserLogin(false);
        assertEquals(AuthnState.LOGGED_IN, TimeoutTracker.getCurrentState());
        // The default limit is 15 minutes, 900,000 ms: at 899,999 ms the user is still signed in,
        // and one more millisecond reaches the limit, so the lock begins at exactly the timeout,
        // not after it.
        ShadowSystemClock.advanceBy(Duration.ofMillis(15 * 60 * 1000 - 1));
        assertEquals(AuthnState.LOGGED_IN, TimeoutTracker.getCurrentState());
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        assertEquals(AuthnState.PIN_REQUIRED, TimeoutTracker.getCurrentState());

        TimeoutTracker.setTimeouts(0, 0, 0, null);   // no inactivity limit
        // The state is worked out again on each call rather than kept: with the limit removed, the
        // same 900,000 ms elapsed reads as signed in again.
        assertEquals(AuthnState.LOGGED_IN, TimeoutTracker.getCurrentState());
        IonAuthnSessionUtils.setAuthnResponse(app, null);
        // Without an authentication response the state is LOGIN_REQUIRED, even with a certificate
        // and no inactivity limit.
        assertEquals(AuthnState.LOGIN_REQUIRED, TimeoutTracker.getCurrentState());
    }

    @Test
    public void timeoutIsKioskSharedOrPersonal() {
        // With a tenant user (personal badge) the second argument applies; a null second falls
        // back to the first, and all nulls give the 900,000 ms default.
        TimeoutTracker.setTimeouts(900000, 600000, 300000, 1800000);
        assertEquals(600000, TimeoutTracker.pinLockInactivityMs);
        TimeoutTracker.setTimeouts(900000, null, 300000, 1800000);
        assertEquals(900000, TimeoutTracker.pinLockInactivityMs);
        TimeoutTracker.setTimeouts(null, null, null, null);
        assertEquals(15 * 60 * 1000, TimeoutTracker.pinLockInactivityMs);

        session(false);   // a shared badge
        // With a tenant but no tenant user the third argument applies, falling back to the second
        // when it is null.
        TimeoutTracker.setTimeouts(900000, 600000, 300000, 1800000);
        assertEquals(300000, TimeoutTracker.pinLockInactivityMs);
        TimeoutTracker.setTimeouts(900000, 600000, null, 1800000);
        assertEquals(600000, TimeoutTracker.pinLockInactivityMs);

        IonAuthnSessionUtils.setTenant(null);
        TimeoutTracker.setTimeouts(900000, 600000, 300000, 1800000);
        // With no tenant at all only the first argument counts, though the others are set.
        assertEquals(900000, TimeoutTracker.pinLockInactivityMs);

        app.buildSettings = new TestBuildSettings(app, "isKioskApp", "true");
        TimeoutTracker.setTimeouts(900000, 600000, 300000, 1800000);
        // Kiosk build settings pick the fourth argument; when that is null the first is used.
        assertEquals(1800000, TimeoutTracker.pinLockInactivityMs);
        TimeoutTracker.setTimeouts(900000, 600000, 300000, null);   // no kiosk timeout in the capabilities
        assertEquals(900000, TimeoutTracker.pinLockInactivityMs);
    }

    @Test
    public void activityIsSharedAtMostEveryTenSecondsAndOnlyWhileSignedIn() {
        TimeoutTracker.onUserLogin(false);
        // Two reports at the same instant give a single broadcast.
        TimeoutTracker.onUserActivity(app);
        TimeoutTracker.onUserActivity(app);
        assertEquals(1, activityBroadcasts());
        TimeoutTracker.lastBroadcastUpdate -= 10_000;   // ten seconds later
        TimeoutTracker.onUserActivity(app);
        // Exactly 10,000 ms since the last broadcast is enough for a new one.
        assertEquals(2, activityBroadcasts());

        IonAuthnApplication.getInstance().setAuthnState(AuthnState.PIN_REQUIRED);
        TimeoutTracker.lastBroadcastUpdate -= 10_000;
        TimeoutTracker.onUserActivity(app);
        // Once the session is locked, activity is not shared even after the interval has passed.
        assertEquals(2, activityBroadcasts());
    }

    @Test
    public void anotherUsersSignInOrThisUsersSignOutElsewhereLocks() {
        // Each call starts from a fresh sign-in of alice, so the outcomes are independent. Her own
        // sign-in and another user's sign-out keep the session. Another user's sign-in, her own
        // sign-out, or her sign-in at another tenant lock it.
        assertEquals(AuthnState.LOGGED_IN, afterEvent("alice", "clinic", true));
        assertEquals(AuthnState.LOGGED_IN, afterEvent("bob", "clinic", false));
        assertEquals(AuthnState.PIN_REQUIRED, afterEvent("bob", "clinic", true));
        assertEquals(AuthnState.PIN_REQUIRED, afterEvent("alice", "clinic", false));
        assertEquals(AuthnState.PIN_REQUIRED, afterEvent("alice", "lakeside", true));
    }

    @Test
    public void signInOffersTheBiometricWizardUnlessTheBadgeIsShared() throws Exception {
        AboutAppActivity screen = Robolectric.buildActivity(AboutAppActivity.class).setup().get();
        // With a personal badge, sign-in returns true and starts the biometric wizard from the
        // resumed screen, which is why a screen is set up first.
        assertTrue(TimeoutTracker.onUserLogin(true));
        assertEquals(BiometricCreateWizardActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        session(false);
        // The shared badge removes both the true result and the wizard start.
        assertFalse(TimeoutTracker.onUserLogin(true));
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
    }

    /** The state after a fresh sign-in of alice and one event from another app (a sign-in or sign-out). */
    private AuthnState afterEvent(String user, String tenant, boolean login) {
        TimeoutTracker.onUserLogin(false);
        // The broadcast is sent with the tracker's permission so its receiver accepts it; idling
        // the main looper delivers it before the state is read.
        app.sendBroadcast(SharedInactivityReceiver.createAuthIntent(user, "openid-" + user, tenant, login),
                TimeoutTracker.INACTIVITY_BROADCAST_PERMISSION);
        shadowOf(Looper.getMainLooper()).idle();
        return TimeoutTracker.getCurrentState();
    }

    private long activityBroadcasts() {
        // Intents carrying the login extra are left out, so only plain activity reports are
        // counted.
        return shadowOf(app).getBroadcastIntents().stream().filter(intent -> SharedInactivityReceiver.USER_ACTIVITY_ACTION
                .equals(intent.getAction()) && !intent.hasExtra(SharedInactivityReceiver.LOGIN_EXTRA)).count();
    }

    /** alice's session at the clinic; on a personal badge (her global id) or a shared one (no user). */
    private void session(boolean personal) {
        ProvisionedTenant tenant = new ProvisionedTenant();
        tenant.tenantId = "clinic";
        tenant.regionId = "1";
        tenant.prod = true;
        tenant.tenantDisplay = "Riverside Clinic";
        // Only a personal badge gets a tenant user; a shared one leaves it null, which is what the
        // timeout and wizard checks tell apart.
        if (personal) {
            tenant.user = new ProvisionedTenant.ProvisionedTenantUser();
            tenant.user.globalId = "openid-alice";
            tenant.user.username = "alice";
        }
        IonAuthnSessionUtils.setTenant(tenant);
        // The response is the same for both badges and turns the biometric-unlock feature on, so
        // the wizard outcome depends on the badge alone.
        IonAuthnSessionUtils.setAuthnResponse(app, new Gson().fromJson("{\"sessionId\":\"s1\",\"tenant\":\"clinic\","
                + "\"user\":{\"username\":\"alice\",\"openId\":\"openid-alice\",\"globalId\":\"user-alice-0001\",\"hasPin\":true},"
                + "\"features\":{\"authn/android/enable_biometric_unlock\":true},\"isSSOSession\":false}", AuthnResponse.class));
    }
}
