/*
 * Writes warnings, errors and exceptions to the Android log under LOG_TAG and drops info messages;
 * nothing is forwarded elsewhere.
 */
package com.zenvovo.imda.sdk.utils.logger;

import android.util.Log;

import static com.zenvovo.imda.sdk.utils.logger.LoggerConstants.LOG_TAG;

public class ErrorLocalMdaSdkLogger extends BaseMdaSdkLogger
{
    @Override
    public LogLevel getLogLevel()
    {
        return LogLevel.errorLocal;
    }

    @Override
    public void i(String message) { }

    @Override
    public void e(String message)
    {
        Log.e(LOG_TAG, message);
    }

    @Override
    public void w(String message)
    {
        Log.w(LOG_TAG, message);
    }

    @Override
    public void x(String message, Throwable e) {
        // The stack trace follows the message on a new line, and the result is logged at error
        // priority.
        String errorMessage = message + "\n" + getStackTraceAsString(e);
        Log.e(LOG_TAG, errorMessage);
    }

}
