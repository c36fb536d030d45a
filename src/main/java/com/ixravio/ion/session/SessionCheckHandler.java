package com.ixravio.ion.session;

/**
 * Receives the result of a session status check.
 */
public interface SessionCheckHandler {

    /**
     * The session status as the server names it (matched with valueOf against the "status" text).
     */
    enum Status {
        unlocked,
        locked,
        unknown_error,
        logged_off,
        invalid_session,
        terminated_session
    }

    /**
     * Called when the check failed.
     *
     * @return true if the failure was handled here.
     */
    boolean onFailure();

    /**
     * Called with the session status reported by the server.
     */
    void onSuccess(Status status);
}
