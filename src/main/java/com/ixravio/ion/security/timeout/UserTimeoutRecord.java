package com.ixravio.ion.security.timeout;

/**
 * The in-memory timeout record of the logged-in user: who it is, when the user was last active
 * (in SystemClock.elapsedRealtime()) and whether the session is locked.
 */
public class UserTimeoutRecord {

    private final String userName;
    private final String principal;
    private Long lastActivityTimestamp;
    private boolean locked;

    public UserTimeoutRecord(String userName, String principal, long lastActivityTimestamp, boolean locked) {
        this.userName = userName;
        this.principal = principal;
        this.lastActivityTimestamp = lastActivityTimestamp;
        this.locked = locked;
    }

    public String getUserName() {
        return userName;
    }

    public String getPrincipal() {
        return principal;
    }

    public Long getLastActivityTimestamp() {
        return lastActivityTimestamp;
    }

    public void setLastActivityTimestamp(long lastActivityTimestamp) {
        this.lastActivityTimestamp = lastActivityTimestamp;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
