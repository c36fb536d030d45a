/*
 * Provides a static front for logging that delegates to one replaceable IMdaSdkLogger held in
 * sLogger. setLogLevel swaps in a built-in logger chosen by level, and setCustomLogger installs
 * any implementation. Later calls go to whichever logger was set last.
 */
package com.zenvovo.imda.sdk.utils.logger;

import java.security.InvalidParameterException;

public final class MdaSdkLogger
{
    private static IMdaSdkLogger sLogger;

    private MdaSdkLogger()
    {
        sLogger = new EmptyMdaSdkLogger();
    }

    public static void x(Throwable e)
    {
        // Each wrapper swallows any Exception from the logger, including a NullPointerException
        // while no logger has been set, so a logging failure does not reach the caller.
        try {
            // The logger's own overload describes the exception, e.g. by its stack trace.
            sLogger.x(e);
        } catch (Exception ex) {
        }
    }

    public static void x(String description, Throwable e)
    {
        try {
            sLogger.x(description, e);
        } catch (Exception ex) {
        }
    }

    public static void e(String message)
    {
        try {
            sLogger.e(message);
        } catch (Exception e) {
        }
    }

    public static void w(String message)
    {
        try {
            sLogger.w(message);
        } catch (Exception e) {
        }
    }

    public static void i(String message)
    {
        try {
            sLogger.i(message);
        } catch (Exception e) {
        }
    }

    public static void setLogLevel(LogLevel logLevel)
    {
        if (logLevel == null) {
            // Null is rejected before the switch, which would otherwise throw NullPointerException
            // on a null enum.
            throw new InvalidParameterException("Null parameter: logLevel");
        }

        switch(logLevel)
        {
            case empty:
                sLogger = new EmptyMdaSdkLogger();
                break;
            case errorLocal:
                sLogger = new ErrorLocalMdaSdkLogger();
                break;
            case full:
                sLogger = new FullMdaSdkLogger();
                break;
            case fullLocal:
                sLogger = new FullLocalMdaSdkLogger();
                break;
            default:
                // Any LogLevel not named in the four cases gets ErrorMdaSdkLogger.
                sLogger = new ErrorMdaSdkLogger();
                break;
        }
    }

    public static void setCustomLogger(IMdaSdkLogger logger) {
        if (logger == null) {
            throw new InvalidParameterException("Null parameter: logger");
        }

        // This replaces whatever setLogLevel chose, and a later setLogLevel call replaces this
        // logger in turn.
        sLogger = logger;
    }
}
