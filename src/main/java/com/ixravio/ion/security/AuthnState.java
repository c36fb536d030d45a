package com.ixravio.ion.security;

import android.content.Intent;

/**
 * The authentication states of the application. The state names are sent as intent extras in the
 * authentication state broadcasts.
 */
public enum AuthnState {
    NO_CERTIFICATE,
    LOGIN_REQUIRED,
    PIN_REQUIRED,
    REAUTH_REQUIRED,
    AUTH_PENDING,
    LOGGED_IN;

    /** Broadcast extra holding the name of the state before the change. */
    public static final String PREVIOUS_AUTHN_STATE_EXTRA = "com.ixravio.ion.security.PREVIOUS_AUTHN_STATE";

    /** Broadcast extra holding the name of the state after the change. */
    public static final String CURRENT_AUTHN_STATE_EXTRA = "com.ixravio.ion.security.CURRENT_AUTHN_STATE";

    /**
     * @return true for the states in which a session exists: LOGGED_IN, PIN_REQUIRED and
     * REAUTH_REQUIRED. A null state has no session.
     */
    public static boolean isSessionCreatedState(AuthnState state) {
        return state == LOGGED_IN || state == PIN_REQUIRED || state == REAUTH_REQUIRED;
    }

    /**
     * @return true for the states that are shared with other applications through the SSO state
     * broadcast: LOGGED_IN, LOGIN_REQUIRED and PIN_REQUIRED.
     */
    public static boolean isSSOAuthnState(AuthnState state) {
        return state == LOGGED_IN || state == LOGIN_REQUIRED || state == PIN_REQUIRED;
    }

    /**
     * @return the state named by the intent's {@link #CURRENT_AUTHN_STATE_EXTRA}, or null when the
     * extra is missing.
     */
    public static AuthnState getCurrent(Intent intent) {
        return fromExtra(intent, CURRENT_AUTHN_STATE_EXTRA);
    }

    /**
     * @return the state named by the intent's {@link #PREVIOUS_AUTHN_STATE_EXTRA}, or null when
     * the extra is missing.
     */
    private static AuthnState getPrevious(Intent intent) {
        return fromExtra(intent, PREVIOUS_AUTHN_STATE_EXTRA);
    }

    /**
     * @return true when the broadcast reports a move from a state with a session to one without.
     */
    public static boolean isLogout(Intent intent) {
        return isSessionCreatedState(getPrevious(intent)) && !isSessionCreatedState(getCurrent(intent));
    }

    private static AuthnState fromExtra(Intent intent, String extra) {
        String name = intent == null ? null : intent.getStringExtra(extra);
        return name == null ? null : valueOf(name);
    }
}
