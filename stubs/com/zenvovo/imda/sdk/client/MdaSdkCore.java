// Stand-in for the IMDA SDK's core (com.zenvovo.imda.sdk.client.MdaSdkCore), which binds to the MDA app on the device.
// That app cannot exist here, so this core hands out the bundled MdaStubClient reporting mdaIsNotInstalled.
package com.zenvovo.imda.sdk.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zenvovo.imda.sdk.common.MdaLogSeverity;
import com.zenvovo.imda.sdk.common.MdaSdkResult;

public final class MdaSdkCore {

    private static MdaSdkCore instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private MdaSdkCore() {
    }

    public static synchronized MdaSdkCore getInstance() {
        if (instance == null) {
            instance = new MdaSdkCore();
        }
        return instance;
    }

    /**
     * The client of the MDA app. The MDA app is never installed here.
     */
    public IMdaClient getClient(Context context) {
        return new MdaStubClient(MdaSdkResult.mdaIsNotInstalled);
    }

    public void runOnMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /**
     * Would forward the message to the MDA app's log; there is no MDA app here.
     */
    public void log(MdaLogSeverity severity, String message) {
    }
}
