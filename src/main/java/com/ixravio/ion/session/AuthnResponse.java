package com.ixravio.ion.session;

import com.ixravio.ion.log.Logger;

import java.util.Map;

/**
 * Gson model of the authentication response: the session, the user, the user's capabilities and
 * feature flags. IonAuthnSessionUtils keeps it in the SessionStore under
 * {@link #AUTHN_RESPONSE_KEY} and persists it, encrypted, as Gson JSON.
 */
public class AuthnResponse {

    private static final String TAG = AuthnResponse.class.getSimpleName();

    /** SessionStore key of the current authentication response. */
    public static final String AUTHN_RESPONSE_KEY = AuthnResponse.class.getName() + ".AUTHN_RESPONSE_KEY";

    /**
     * How the session may be unlocked with the unlock secret: without restriction, only within a
     * limited duration, or not at all.
     */
    public enum UnlockType {
        enabled,
        durationLimited,
        disabled
    }

    private String sessionId;
    private String ionServerSessionId;
    private String tenant;
    private User user;
    private Capabilities capabilities;
    private Map<String, Boolean> features;
    private Boolean isSSOSession;
    private String unlockSecret;
    private String authzURI;
    private String csrfToken;
    private String status;
    private UnlockType unlockRestrictionMode;
    private String idspDescription;
    private String badgeColor;

    public AuthnResponse() {
        // for Gson
    }

    /**
     * Copies the values of an SSO session/create reply; the result is marked as an SSO session.
     */
    AuthnResponse(SSOAuthnResponse ssoResponse) {
        sessionId = ssoResponse.sessionId;
        status = ssoResponse.status;
        user = ssoResponse.user;
        capabilities = ssoResponse.capabilities;
        features = ssoResponse.features;
        unlockSecret = ssoResponse.unlockSecret;
        authzURI = ssoResponse.authzURI;
        csrfToken = ssoResponse.csrfToken;
        idspDescription = ssoResponse.idspDescription;
        badgeColor = ssoResponse.badgeColor;
        isSSOSession = Boolean.TRUE;
        if (ssoResponse.unlockRestrictionMode != null) {
            setUnlockRestrictionMode(ssoResponse.unlockRestrictionMode);
        }
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getIonServerSessionId() {
        return ionServerSessionId;
    }

    public void setIonServerSessionId(String ionServerSessionId) {
        this.ionServerSessionId = ionServerSessionId;
    }

    /**
     * @return the id of the tenant this response belongs to.
     */
    public String getTenant() {
        return tenant;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    public User getUser() {
        return user;
    }

    public Capabilities getCapabilities() {
        return capabilities;
    }

    /**
     * @return the feature flags by name, e.g. "authn/android/enable_biometric_unlock".
     */
    public Map<String, Boolean> getFeatures() {
        return features;
    }

    /**
     * @return whether this is an SSO session, or null if not known.
     */
    public Boolean getIsSSOSession() {
        return isSSOSession;
    }

    public void setIsSSOSession(boolean isSSOSession) {
        this.isSSOSession = isSSOSession;
    }

    public String getUnlockSecret() {
        return unlockSecret;
    }

    public String getAuthzURI() {
        return authzURI;
    }

    public String getCsrfToken() {
        return csrfToken;
    }

    /**
     * @return the session status text ("unlocked", "locked", "logged_off", ...).
     */
    public String getStatus() {
        return status;
    }

    public String getIdspDescription() {
        return idspDescription;
    }

    /**
     * @return the tenant badge colour as "#RRGGBB", or null.
     */
    public String getBadgeColor() {
        return badgeColor;
    }

    /**
     * @return the unlock restriction; {@link UnlockType#enabled} when none was set.
     */
    public UnlockType getUnlockRestrictionMode() {
        return unlockRestrictionMode == null ? UnlockType.enabled : unlockRestrictionMode;
    }

    public void setUnlockRestrictionMode(UnlockType unlockRestrictionMode) {
        this.unlockRestrictionMode = unlockRestrictionMode;
    }

    /**
     * Sets the unlock restriction from the server's text. A mode this class does not know counts
     * as {@link UnlockType#enabled}.
     */
    public void setUnlockRestrictionMode(String unlockRestrictionMode) {
        UnlockType mode = UnlockType.enabled;
        for (UnlockType type : UnlockType.values()) {
            if (type.name().equals(unlockRestrictionMode)) {
                mode = type;
            }
        }
        if (mode == UnlockType.enabled && !UnlockType.enabled.name().equals(unlockRestrictionMode)) {
            Logger.w(TAG, "Unknown unlock restriction mode " + unlockRestrictionMode + ", unlock stays enabled");
        }
        this.unlockRestrictionMode = mode;
    }

    @Override
    public String toString() {
        // The unlock secret and the CSRF token are left out, since this text goes to the log.
        return "AuthnResponse{tenant='" + tenant + "', status='" + status + "', isSSOSession=" + isSSOSession
                + ", unlockRestrictionMode=" + unlockRestrictionMode + ", authzURI='" + authzURI
                + "', user=" + user + ", capabilities=" + capabilities + ", features=" + features + '}';
    }
}
