/*
 * Maps an HTTP status code to one of two error constants, falling back to SYSTEM_ERROR when no
 * constant's code matches.
 */
package com.ixravio.ion.error;

import com.ixravio.ion.log.Logger;

public enum IonError {
    SYSTEM_ERROR(0),
    NO_CONNECTION(408);

    private int code;

    IonError(int code) {
        this.code = code;
    }

    public static IonError forHttpStatusCode(int code) {
        // Codes below 400 only log a warning and are still looked up, so 408 gives NO_CONNECTION,
        // while 200 falls back to SYSTEM_ERROR.
        if (code < 400) {
            Logger.w("IonError", "non error http status passed in " + code);
        }
        for (IonError error : IonError.values()) {
            if (code == error.code) {
                return error;
            }
        }
        return SYSTEM_ERROR;
    }
}
