// Stand-in for the IMDA SDK's silent logger (com.zenvovo.imda.sdk.utils.logger.EmptyMdaSdkLogger).
package com.zenvovo.imda.sdk.utils.logger;

public class EmptyMdaSdkLogger extends BaseMdaSdkLogger {

    @Override
    public LogLevel getLogLevel() {
        return LogLevel.empty;
    }

    @Override
    public void i(String message) {
    }

    @Override
    public void e(String message) {
    }

    @Override
    public void w(String message) {
    }

    @Override
    public void x(String message, Throwable e) {
    }
}
