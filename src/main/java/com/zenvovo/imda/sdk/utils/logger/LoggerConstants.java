/*
 * Holds the tag under which the loggers write to android.util.Log.
 */
package com.zenvovo.imda.sdk.utils.logger;

public final class LoggerConstants
{
    public static final String LOG_TAG = "IMDA SDK";

    private LoggerConstants() {
    }
}
