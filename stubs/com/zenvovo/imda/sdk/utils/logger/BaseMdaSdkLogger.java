// Stand-in for the IMDA SDK's logger base class (com.zenvovo.imda.sdk.utils.logger.BaseMdaSdkLogger).
package com.zenvovo.imda.sdk.utils.logger;

import java.io.PrintWriter;
import java.io.StringWriter;

public abstract class BaseMdaSdkLogger implements IMdaSdkLogger {

    @Override
    public void x(Throwable e) {
        x(e.getMessage(), e);
    }

    protected String getStackTraceAsString(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
