package com.ixravio.ion.reporting;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;

import java.util.List;

/**
 * Tells the app's processes apart: the main process is named after the package, the reporting
 * process after the package plus ":remote".
 */
public final class ProcessUtil {

    private static final String REMOTE_SUFFIX = ":remote";

    private ProcessUtil() {
        // static methods only
    }

    /**
     * The name of the calling process, or the package name when the system does not tell it.
     */
    public static String getProcessName(Context context) {
        String processName = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            processName = Application.getProcessName();
        }
        if (processName == null) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes =
                    activityManager == null ? null : activityManager.getRunningAppProcesses();
            if (processes != null) {
                int pid = Process.myPid();
                for (ActivityManager.RunningAppProcessInfo info : processes) {
                    if (info.pid == pid) {
                        processName = info.processName;
                        break;
                    }
                }
            }
        }
        return processName == null ? context.getPackageName() : processName;
    }

    public static boolean isRemote(Context context) {
        return getProcessName(context).endsWith(REMOTE_SUFFIX);
    }
}
