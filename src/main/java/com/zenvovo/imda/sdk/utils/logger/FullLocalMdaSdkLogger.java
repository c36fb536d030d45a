/*
 * Writes every severity to the Android log under LOG_TAG and, unlike FullMdaSdkLogger, forwards
 * nothing to MdaSdkCore.
 */
package com.zenvovo.imda.sdk.utils.logger;

import android.util.Log;

import static com.zenvovo.imda.sdk.utils.logger.LoggerConstants.LOG_TAG;

public class FullLocalMdaSdkLogger extends BaseMdaSdkLogger
{
    @Override
    public LogLevel getLogLevel()
    {
        return LogLevel.fullLocal;
    }

    @Override
    public void x(String message, Throwable e)
    {
        // Exceptions are logged at the same error priority as e and differ only by the stack trace
        // appended on its own line.
        String errorMessage = message + "\n" + getStackTraceAsString(e);
        Log.e(LOG_TAG, errorMessage);
    }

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
    public void i(String message)
    {
        Log.i(LOG_TAG, message);
    }
}
