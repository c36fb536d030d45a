package com.ixravio.ion.security;

/**
 * Lifecycle contract between a secured activity and the AuthenticationManager: the manager runs
 * its check at each {@link State} and calls back once the activity may show its content.
 */
public interface AuthnActivity {

    /**
     * The lifecycle points at which the check runs. The managers compare ordinals, so the order
     * CREATE, START, RESUME must be kept.
     */
    enum State {
        CREATE,
        START,
        RESUME
    }

    void onAuthnCreate();

    void onAuthnStart();

    void onAuthnResume();
}
