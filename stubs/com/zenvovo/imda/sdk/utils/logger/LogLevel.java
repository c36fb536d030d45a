// Stand-in for the IMDA SDK's logger levels (com.zenvovo.imda.sdk.utils.logger.LogLevel).
package com.zenvovo.imda.sdk.utils.logger;

public enum LogLevel {
    empty,
    error,
    errorLocal,
    full,
    fullLocal
}
