/*
 * Signs alice in through the web login, then checks that session.store does not hold the session
 * in plain text. It then empties the in-memory session and reloads it from the files, comparing
 * user, tenant, session id and the stored cookie with the server's session. After skipping
 * biometric setup and going back to the menu, it logs out and waits for the server session to end
 * and for the file to go. Last, it checks that no session cookie is left.
 */
package com.ixravio.ion.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.ixravio.android.orion.SettingsActivity;
import com.ixravio.ion.request.PersistentCookieStore;
import com.ixravio.ion.security.R;
import com.ixravio.ion.security.authentication.biometrics.BiometricCreateWizardActivity;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.SessionStore;
import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.Flows;
import com.ixravio.ion.testing.Steps;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.HttpCookie;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Job: a signed-in session survives a restart of the app. The session is kept encrypted in session.store and its
 * cookie in the persistent cookie store; read back with nothing in memory they give the same user, tenant and
 * session. Logging out clears both.
 */
public class SessionPersistenceJobTest extends AppTest {
    /**
     * The application gives both the files directory that holds session.store and the context for
     * building the cookie store.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aSignedInSessionIsReadBackAfterARestartAndLogoutClearsIt() throws Exception {
        Flows.signedIn(driver, browser, "CLINIC-OPEN", "alice", "alice-pass");
        String sessionId = server.sessions().get(0).id;
        File store = new File(app.getFilesDir(), "session.store");
        String onDisk = new String(Files.readAllBytes(store.toPath()), StandardCharsets.ISO_8859_1);
        // ISO_8859_1 maps each byte to one char, so any file content decodes without error. A
        // plain username, the session id or a leading JSON brace would then show up in the string.
        assertFalse(onDisk.contains("alice") || onDisk.contains(sessionId) || onDisk.startsWith("{"));

        // What a new process has: nothing in memory, only the files.
        SessionStore.getInstance().clearSession();
        // This runs right after clearSession, so passing here and below shows that the reload
        // rebuilt user, tenant and session id from the files alone.
        assertTrue(IonAuthnSessionUtils.reloadAuthnResponse(app, false));
        assertEquals("alice", IonAuthnSessionUtils.getUser().getUsername());
        assertEquals("clinic", IonAuthnSessionUtils.getTenant().tenantId);
        assertEquals(sessionId, IonAuthnSessionUtils.getAuthnResponse().getSessionId());
        // The stored cookie must carry the same id as the server session, not only the session
        // file.
        assertEquals(sessionId, sessionCookie());

        // The biometric wizard is still showing after sign-in; skipping it lets the back step
        // reach the settings menu.
        shadowOf(driver.waitFor(BiometricCreateWizardActivity.class)).clickMenuItem(R.id.biometric_skip_menu);
        Steps.backTo(driver, SettingsActivity.class);
        Steps.tapRow(driver, "Log out");
        // Both the server status and the file removal are awaited rather than asserted, so the
        // test does not race the logout work the tap starts.
        driver.waitUntil("the server session ended", () -> "logged_off".equals(server.sessions().get(0).status));
        driver.waitUntil("the session file removed", () -> !store.exists());
        assertNull(sessionCookie());
    }

    /**
     * Returns the value of the _ion_server_session cookie that a new PersistentCookieStore holds
     * for the server's base URL, or null when there is no such cookie. Null is what the test
     * expects after logout.
     */
    private String sessionCookie() {
        for (HttpCookie cookie : new PersistentCookieStore(app).get(URI.create(server.baseUrl(true)))) {
            if (cookie.getName().equals("_ion_server_session")) {
                return cookie.getValue();
            }
        }
        return null;
    }
}
