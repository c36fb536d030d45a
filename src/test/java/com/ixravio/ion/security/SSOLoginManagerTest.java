/*
 * Covers two parts of SSOLoginManager. setCompleteLoginStatus maps the response status to an
 * AuthnState: unlocked to LOGGED_IN, LOCKED to PIN_REQUIRED, logged_off to LOGIN_REQUIRED, and a
 * missing status to AUTH_PENDING. completeLogin takes a code from a real browser sign-in, accepts
 * a null code, exchanges the code once, and refuses the same code in upper case. Heard turns each
 * listener callback into a string in a shared list that the assertions read.
 */
package com.ixravio.ion.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.session.AuthnResponse;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.SSOAuthnResponse;
import com.ixravio.ion.testing.AppTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/** The rules of the SSO code exchange: the status of the new session sets the app's state; a code goes once. */
public class SSOLoginManagerTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theStatusOfTheNewSessionSetsTheAppState() {
        // The tenant and a stored unlocked response give the state changes below an existing
        // session to act on.
        IonAuthnSessionUtils.setTenant(lakeside());
        IonAuthnSessionUtils.setAuthnResponse(app, response("unlocked"));

        SSOLoginManager.setCompleteLoginStatus(response("unlocked"));
        assertEquals(AuthnState.LOGGED_IN, IonAuthnApplication.getInstance().getAuthnState());
        SSOLoginManager.setCompleteLoginStatus(response("LOCKED"));
        assertEquals(AuthnState.PIN_REQUIRED, IonAuthnApplication.getInstance().getAuthnState());
        SSOLoginManager.setCompleteLoginStatus(response("logged_off"));
        assertEquals(AuthnState.LOGIN_REQUIRED, IonAuthnApplication.getInstance().getAuthnState());
        SSOLoginManager.setCompleteLoginStatus(response(null));
        assertEquals(AuthnState.AUTH_PENDING, IonAuthnApplication.getInstance().getAuthnState());
    }

    @Test
    public void aCodeIsExchangedOnlyOnceWhateverItsCase() throws Exception {
        // The @Before launch lands on GettingStartedActivity, which then serves as the activity
        // for completeLogin.
        IonActivity screen = driver.waitFor(GettingStartedActivity.class);
        IonAuthnSessionUtils.setTenant(lakeside());
        // The browser signs in at the server and returns the redirect URL, whose code query
        // parameter is the value to exchange.
        String back = browser.signIn(server.baseUrl(true) + "/api/v2/authn/login/lakeside?appId=" + app.getPackageName(),
                "alice", "alice-pass");
        String code = Uri.parse(back).getQueryParameter("code");
        List<String> heard = new CopyOnWriteArrayList<>();
        // A null code returns true yet adds nothing to heard, as the final size of 1 shows.
        assertTrue(SSOLoginManager.completeLogin(screen, new Heard(heard), null));   // a redirect without a code

        assertTrue(SSOLoginManager.completeLogin(screen, new Heard(heard), code));
        // The exchange answers asynchronously, so the test waits for the first callback.
        driver.waitUntil("the exchange answered", () -> !heard.isEmpty());
        assertEquals("session " + server.sessions().get(0).id, heard.get(0));

        // The upper-cased code is refused at once with false, so a used code is matched regardless
        // of case.
        assertFalse(SSOLoginManager.completeLogin(screen, new Heard(heard), code.toUpperCase(Locale.ROOT)));
        // The sleep and the settle give any second exchange time to answer before the size is
        // checked.
        Thread.sleep(300);
        driver.settle();
        assertEquals(1, heard.size());
    }

    @Before
    public void launch() {
        driver.launch();
    }

    private static ProvisionedTenant lakeside() {
        ProvisionedTenant tenant = new ProvisionedTenant();
        tenant.tenantId = "lakeside";
        tenant.tenantDisplay = "Lakeside Hospital";
        tenant.regionId = "1";
        tenant.prod = true;
        tenant.idsp = "lakeside-sso";
        return tenant;
    }

    /**
     * A null status leaves the field out entirely, which is the case mapped to AUTH_PENDING.
     */
    private static AuthnResponse response(String status) {
        String json = "{\"sessionId\":\"s-1\",\"tenant\":\"lakeside\",\"isSSOSession\":true,"
                + (status == null ? "" : "\"status\":\"" + status + "\",")
                + "\"user\":{\"username\":\"alice\",\"firstName\":\"Alice\",\"lastName\":\"Archer\",\"hasPin\":true}}";
        return new Gson().fromJson(json, AuthnResponse.class);
    }

    /** Keeps what the exchange answered: "session <id>" or "error <status>". */
    private static final class Heard extends CernResponseListenerImpl<CernResponse<SSOAuthnResponse>> {
        private final List<String> heard;

        Heard(List<String> heard) {
            this.heard = heard;
        }

        @Override
        public void onResponse(CernResponse<SSOAuthnResponse> response) {
            // toAuthnResponse converts the SSO answer so its session id can be compared with the
            // server's session.
            heard.add("session " + response.data.toAuthnResponse().getSessionId());
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Without an HTTP response, for example on a network failure, the error itself is
            // recorded.
            heard.add("error " + (error.networkResponse != null ? error.networkResponse.statusCode : error));
        }
    }
}
