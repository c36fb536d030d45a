package com.ixravio.ion.session;

import java.util.Map;

/**
 * Gson model of the SSO session/create reply. {@link #toAuthnResponse()} turns it into the
 * {@link AuthnResponse} that the session keeps.
 */
public class SSOAuthnResponse {

    String sessionId;
    String status;
    User user;
    Capabilities capabilities;
    Map<String, Boolean> features;
    String unlockSecret;
    String authzURI;
    String csrfToken;
    String unlockRestrictionMode;
    String idspDescription;
    String badgeColor;

    /**
     * @return a new AuthnResponse with this reply's values, marked as an SSO session.
     */
    public AuthnResponse toAuthnResponse() {
        return new AuthnResponse(this);
    }

    @Override
    public String toString() {
        return "SSOAuthnResponse{status='" + status + "', unlockRestrictionMode='" + unlockRestrictionMode
                + "', authzURI='" + authzURI + "', user=" + user + '}';
    }
}
