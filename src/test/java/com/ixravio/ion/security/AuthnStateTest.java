/*
 * Checks AuthnState.isLogout against hand-built broadcast intents. change stores each state's enum
 * name under the previous or current extra, and leaves that extra out when its state is null.
 */
package com.ixravio.ion.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A state broadcast counts as a logout only when it moves from a state with a session to one without. */
@RunWith(RobolectricTestRunner.class)
public class AuthnStateTest {

    @Test
    public void isLogoutOnlyFromASessionToNone() {
        // Logouts: LOGGED_IN, PIN_REQUIRED and REAUTH_REQUIRED count as having a session, and
        // LOGIN_REQUIRED, NO_CERTIFICATE or a missing current state count as none.
        assertTrue(AuthnState.isLogout(change(AuthnState.LOGGED_IN, AuthnState.LOGIN_REQUIRED)));
        assertTrue(AuthnState.isLogout(change(AuthnState.PIN_REQUIRED, AuthnState.NO_CERTIFICATE)));
        assertTrue(AuthnState.isLogout(change(AuthnState.REAUTH_REQUIRED, null)));
        // Not logouts: moving between two session states, gaining a session, having no previous
        // state, or leaving AUTH_PENDING, which counts as sessionless.
        assertFalse(AuthnState.isLogout(change(AuthnState.LOGGED_IN, AuthnState.PIN_REQUIRED)));
        assertFalse(AuthnState.isLogout(change(AuthnState.LOGIN_REQUIRED, AuthnState.LOGGED_IN)));
        assertFalse(AuthnState.isLogout(change(null, AuthnState.LOGIN_REQUIRED)));
        assertFalse(AuthnState.isLogout(change(AuthnState.AUTH_PENDING, AuthnState.LOGIN_REQUIRED)));
    }

    private static Intent change(AuthnState previous, AuthnState current) {
        Intent intent = new Intent("com.ixravio.ion.security.AuthnState");
        if (previous != null) {
            intent.putExtra(AuthnState.PREVIOUS_AUTHN_STATE_EXTRA, previous.name());
        }
        if (current != null) {
            intent.putExtra(AuthnState.CURRENT_AUTHN_STATE_EXTRA, current.name());
        }
        return intent;
    }
}
