// Stand-in for the IMDA SDK's logger interface (com.zenvovo.imda.sdk.utils.logger.IMdaSdkLogger).
package com.zenvovo.imda.sdk.utils.logger;

public interface IMdaSdkLogger {

    LogLevel getLogLevel();

    void i(String message);

    void e(String message);

    void w(String message);

    void x(String message, Throwable e);

    void x(Throwable e);
}
