/*
 * Checks that deleting the server session clears the local session cookie only once a delete
 * succeeds. A session cookie is planted for the responder's host, and the first DELETE is answered
 * with 404 and must leave it in place. A second DELETE must remove the cookie and carry the
 * session id header. The state under test is the cookie store reached through the default
 * CookieHandler.
 */
package com.ixravio.ion.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.Responder;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;

/** Deleting the session on the server: the session cookie goes only once the server has done it. */
public class IonSessionHelperTest extends AppTest {

    @Test
    public void theSessionCookieIsClearedOnlyWhenTheServerDeletedTheSession() throws Exception {
        Responder service = new Responder().then(404);
        // initCookies has to run before the cast on the next line, because the default
        // CookieHandler is then read as a CookieManager and its store is the one watched.
        CernVolley.initCookies(RuntimeEnvironment.getApplication());
        CookieStore cookies = ((CookieManager) CookieHandler.getDefault()).getCookieStore();
        HttpCookie cookie = new HttpCookie("_ion_server_session", "s-1");
        cookie.setPath("/");
        cookies.add(URI.create(service.url("/")), cookie);
        IonSecurityRequestHelper.setSessionId("s-1");

        IonSessionHelper.deleteSession(service.url("/authn/session"), null);
        driver.waitUntil("the refused delete", () -> service.received().size() == 1);
        // Settling after the 404 arrives lets its response handling finish, so the assertion does
        // not pass merely because the callback has not run yet.
        driver.settle();
        assertTrue(sessionCookieKept(cookies));

        IonSessionHelper.deleteSession(service.url("/authn/session"), null);
        driver.waitUntil("the session cookie cleared", () -> !sessionCookieKept(cookies));
        // Index 1 is the second request, since the first one was refused.
        Responder.Received delete = service.received().get(1);
        assertEquals("DELETE /authn/session", delete.method + " " + delete.path);
        assertEquals("s-1", delete.headers.get("Ixravio-Session-ID"));
        service.stop();
    }

    private static boolean sessionCookieKept(CookieStore cookies) {
        return cookies.getCookies().stream().anyMatch(c -> c.getName().equals("_ion_server_session"));
    }
}
