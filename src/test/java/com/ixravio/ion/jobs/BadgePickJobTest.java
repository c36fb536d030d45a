/*
 * Stores two badges for the device on the sign-in server, launches, and waits until the badge
 * screen lists both with organization and user names. Tapping the Riverside Clinic row opens
 * LoginActivity, whose WebView loads the clinic login path; alice signs in there, and the server's
 * session belongs to tenant clinic.
 */
package com.ixravio.ion.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.LoginActivity;
import com.ixravio.ion.security.R;
import com.ixravio.ion.security.TenantManagementActivity;
import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.Flows;
import com.ixravio.ion.testing.Screen;
import com.ixravio.ion.testing.ServerDevice;

import org.junit.Test;

import java.util.List;

/** Job: the badge screen lists the provisioned badges; tapping one goes to its sign-in. */
public class BadgePickJobTest extends AppTest {

    @Test
    public void withTwoBadgesTheListShowsBothAndATapOpensThatBadgesLogin() throws Exception {
        // Badges are tenant/user pairs; on screen clinic shows as Riverside Clinic with Archer,
        // Alice, and lakeside as Lakeside Hospital with Baker, Bob.
        ServerDevice.put(server, "lakeside/bob", "clinic/alice");
        ServerDevice.warmUp();
        driver.launch();

        TenantManagementActivity badges = driver.waitFor(TenantManagementActivity.class);
        // The wait uses the second badge's name, since the screen can be up before all its rows
        // are.
        driver.waitUntil("both badges listed", () -> Screen.texts(driver.top()).contains("Riverside Clinic"));
        List<String> shown = Screen.texts(badges);
        assertTrue(shown.toString(), shown.containsAll(List.of("Lakeside Hospital", "Baker, Bob", "Riverside Clinic", "Archer, Alice")));

        Screen.row(badges, "Riverside Clinic").performClick();

        LoginActivity login = driver.waitFor(LoginActivity.class);
        // The WebView must be pointed at the clinic tenant's login path, which shows the tap chose
        // that row and not the first one.
        assertTrue(shadowOf((WebView) login.findViewById(R.id.login_web_view)).getLastLoadedUrl().endsWith("/authn/login/clinic"));
        Flows.signIn(driver, browser, "alice", "alice-pass");
        driver.waitUntil("signed in", () -> IonAuthnApplication.getInstance().getAuthnState() == AuthnState.LOGGED_IN);
        // tenantId clinic confirms the session was created for the tapped badge.
        assertEquals("clinic", server.sessions().get(0).tenantId);
    }
}
