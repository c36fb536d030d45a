// Stand-in for the speech SDK's own log wrapper (com.ixnotec.speechanywhere.internal.Logger2, part of the
// vendor SDK that is not bundled): hands each message on to android.util.Log.
package com.ixnotec.speechanywhere.internal;

import android.util.Log;

/**
 * The speech SDK's log calls: e and error go to Log.e, info to Log.i.
 */
public final class Logger2 {
    private Logger2() {
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }
}
