package com.ixravio.ion.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ixravio.ion.app.BuildSettings;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.zenvovo.ZenvovoManager;
import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.Flows;
import com.ixravio.ion.testing.Screen;
import com.ixravio.ion.testing.TestBuildSettings;

import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * A build with the MDA integration on (enableZenvovoIntegration), on a device without the MDA app: the app
 * finds it not installed, is never connected, and the user signs in (SSO, the path that asks the MDA most) as
 * without the integration.
 */
@Config(application = ZenvovoJobTest.MdaBuild.class)
public class ZenvovoJobTest extends AppTest {

    /** The app as a build with the MDA integration starts. */
    public static class MdaBuild extends IonAuthnApplication {
        @Override
        public BuildSettings getBuildSettings() {
            if (!(buildSettings instanceof TestBuildSettings)) {
                buildSettings = new TestBuildSettings(this, "enableZenvovoIntegration", "true");
            }
            return buildSettings;
        }
    }

    @Test
    public void withoutTheMdaAppTheUserSignsInAsUsual() throws Exception {
        driver.launch();
        assertTrue(ZenvovoManager.isZenvovoSupported());
        assertTrue(Logger.getLogs().toString().contains("IMDA is not installed, going on without it"));

        Activity screen = Flows.signedIn(driver, browser, "LAKE-OPEN", "bob", "bob-pass");
        assertFalse(ZenvovoManager.getInstance().isImdaConnected());
        assertFalse(ZenvovoManager.hasImdaBeenConnected());
        assertTrue(Screen.texts(screen).contains("Set up a PIN"));
        assertEquals(AuthnState.LOGGED_IN, IonAuthnApplication.getInstance().getAuthnState());
        assertEquals("bob", server.sessions().get(0).username);
    }
}
