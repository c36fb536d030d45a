// Stand-in for the IMDA SDK's error logger (com.zenvovo.imda.sdk.utils.logger.ErrorMdaSdkLogger):
// warnings and errors go to logcat and to MdaSdkCore.log, info is dropped.
package com.zenvovo.imda.sdk.utils.logger;

import android.util.Log;

import com.zenvovo.imda.sdk.client.MdaSdkCore;
import com.zenvovo.imda.sdk.common.MdaLogSeverity;

import static com.zenvovo.imda.sdk.utils.logger.LoggerConstants.LOG_TAG;

public class ErrorMdaSdkLogger extends BaseMdaSdkLogger {

    @Override
    public LogLevel getLogLevel() {
        return LogLevel.error;
    }

    @Override
    public void i(String message) {
    }

    @Override
    public void e(String message) {
        Log.e(LOG_TAG, message);
        MdaSdkCore.getInstance().log(MdaLogSeverity.error, message);
    }

    @Override
    public void w(String message) {
        Log.w(LOG_TAG, message);
        MdaSdkCore.getInstance().log(MdaLogSeverity.warning, message);
    }

    @Override
    public void x(String message, Throwable e) {
        Log.e(LOG_TAG, message + "\n" + getStackTraceAsString(e));
        MdaSdkCore.getInstance().log(MdaLogSeverity.exception, message);
    }
}
