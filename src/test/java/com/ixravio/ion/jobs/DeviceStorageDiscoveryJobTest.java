package com.ixravio.ion.jobs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.LoginActivity;
import com.ixravio.ion.security.R;
import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.Flows;
import com.ixravio.ion.testing.ServerDevice;

import org.junit.Test;

/**
 * Job: device storage discovery on first start (API 30 and up). The device's storage on the server already holds a
 * badge and the region's certificate (an earlier install left them); the app asks every region and, instead of
 * Getting Started, goes to that badge's sign-in.
 */
public class DeviceStorageDiscoveryJobTest extends AppTest {

    @Test
    public void firstStartFindsTheBadgeAndCertificateOnTheServer() throws Exception {
        ServerDevice.put(server, "clinic/alice");
        ServerDevice.warmUp();

        driver.launch();

        LoginActivity login = driver.waitFor(LoginActivity.class);
        assertTrue(shadowOf((WebView) login.findViewById(R.id.login_web_view)).getLastLoadedUrl().endsWith("/authn/login/clinic"));
        Flows.signIn(driver, browser, "alice", "alice-pass");
        driver.waitUntil("signed in", () -> IonAuthnApplication.getInstance().getAuthnState() == AuthnState.LOGGED_IN);
    }
}
