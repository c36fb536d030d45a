package com.ixravio.ion.util;

/**
 * Placeholder for the old SecureRandom fixes. They were needed only on Android 4.1 to 4.3 (API 16
 * to 18), whose default PRNG was badly seeded; this app needs API 21 or later, so there is nothing
 * to fix and {@link #apply()} does nothing.
 */
public final class PRNGFixes {

    private PRNGFixes() {
        // static methods only
    }

    /**
     * Does nothing: the platform SecureRandom is sound on every supported API level.
     */
    public static void apply() {
    }
}
