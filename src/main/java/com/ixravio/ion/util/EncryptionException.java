package com.ixravio.ion.util;

/**
 * Thrown when data cannot be encrypted or decrypted, or when the keys cannot be derived.
 */
public class EncryptionException extends Exception {

    public EncryptionException(String message) {
        super(message);
    }

    public EncryptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
