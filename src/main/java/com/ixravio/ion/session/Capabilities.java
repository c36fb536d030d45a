package com.ixravio.ion.session;

/**
 * Gson model of the user's capabilities in the authentication response. The timeouts are in
 * milliseconds and null when the server does not send them.
 */
public class Capabilities {

    private Integer sessionLockTimeout;
    private Integer personalSessionLockTimeout;
    private Integer sharedSessionLockTimeout;
    private Integer kioskSessionLockTimeout;
    private boolean screenCaptureEnabled;

    public Integer getSessionLockTimeout() {
        return sessionLockTimeout;
    }

    public Integer getPersonalSessionLockTimeout() {
        return personalSessionLockTimeout;
    }

    public Integer getSharedSessionLockTimeout() {
        return sharedSessionLockTimeout;
    }

    public Integer getKioskSessionLockTimeout() {
        return kioskSessionLockTimeout;
    }

    /**
     * @return true if screenshots and screen recording of the app are allowed.
     */
    public boolean screenCaptureEnabled() {
        return screenCaptureEnabled;
    }

    @Override
    public String toString() {
        return "Capabilities{sessionLockTimeout=" + sessionLockTimeout
                + ", personalSessionLockTimeout=" + personalSessionLockTimeout
                + ", sharedSessionLockTimeout=" + sharedSessionLockTimeout
                + ", kioskSessionLockTimeout=" + kioskSessionLockTimeout
                + ", screenCaptureEnabled=" + screenCaptureEnabled + '}';
    }
}
