/*
 * Logs each message twice: to the Android log under LOG_TAG and to MdaSdkCore with the matching
 * MdaLogSeverity. i, w, e and both x overloads map to info, warning, error and exception. The
 * local write comes first, so it is kept even if the MdaSdkCore call throws.
 */
package com.zenvovo.imda.sdk.utils.logger;

import android.util.Log;

import com.zenvovo.imda.sdk.client.MdaSdkCore;
import com.zenvovo.imda.sdk.common.MdaLogSeverity;

import static com.zenvovo.imda.sdk.utils.logger.LoggerConstants.LOG_TAG;

public class FullMdaSdkLogger extends BaseMdaSdkLogger
{
    @Override
    public LogLevel getLogLevel()
    {
        return LogLevel.full;
    }

    @Override
    public void x(String message, Throwable e)
    {
        String errorMessage = message + "\n" + getStackTraceAsString(e);
        Log.e(LOG_TAG, errorMessage);
        // Only the message goes to MdaSdkCore; the stack trace appears only in the local log.
        MdaSdkCore.getInstance().log(MdaLogSeverity.exception, message);
    }

    @Override
    public void x(Throwable e)
    {
        String errorMessage = getStackTraceAsString(e);
        Log.e(LOG_TAG, errorMessage);
        // With no message to send, MdaSdkCore receives the stack trace itself.
        MdaSdkCore.getInstance().log(MdaLogSeverity.exception, errorMessage);
    }

    @Override
    public void e(String message)
    {
        Log.e(LOG_TAG, message);
        MdaSdkCore.getInstance().log(MdaLogSeverity.error, message);
    }


    @Override
    public void w(String message)
    {
        Log.w(LOG_TAG, message);
        MdaSdkCore.getInstance().log(MdaLogSeverity.warning, message);
    }

    @Override
    public void i(String message)
    {
        Log.i(LOG_TAG, message);
        MdaSdkCore.getInstance().log(MdaLogSeverity.info, message);
    }
}
