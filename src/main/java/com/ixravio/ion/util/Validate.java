package com.ixravio.ion.util;

/**
 * Argument checks that throw IllegalArgumentException.
 */
public final class Validate {

    private Validate() {
        // static methods only
    }

    public static void notNull(Object object, String name) {
        if (object == null) {
            throw new IllegalArgumentException(name + " must not be null");
        }
    }

    /**
     * Blank means null, empty or only whitespace.
     */
    public static void notNullOrBlank(String value, String name) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(name + " must not be null or blank");
        }
    }
}
