package com.ixravio.ion.operations;

/**
 * Thrown by {@link EncryptFileRoller} when a log file cannot be set up, encrypted or written.
 */
public class EncryptRollerException extends Exception {

    public EncryptRollerException(String message) {
        super(message);
    }

    public EncryptRollerException(String message, Throwable cause) {
        super(message, cause);
    }
}
