package com.ixravio.ion.util;

/**
 * Null checks for strings.
 */
public final class NullCheckUtils {

    private NullCheckUtils() {
        // static methods only
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
