package com.ixravio.ion.log;

/**
 * Receives every message logged through {@link Logger} once registered with
 * {@link Logger#registerLogHandler(LogHandler)}.
 */
public interface LogHandler {

    /**
     * @param priority an android.util.Log priority, such as Log.DEBUG
     * @param t        may be null
     */
    void log(int priority, String tag, String message, Throwable t);
}
