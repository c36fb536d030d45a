package com.ixravio.ion.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.security.IonApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The app's name, version and build date from the PackageManager, and the app key from the build
 * settings.
 */
public final class AppUtils {

    private static final String TAG = AppUtils.class.getSimpleName();

    private static final String APP_KEY_SETTING = "appKey";

    private AppUtils() {
        // static methods only
    }

    /**
     * The application label, or the package name when there is none.
     */
    public static String getAppName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        CharSequence label = applicationInfo == null ? null : context.getPackageManager().getApplicationLabel(applicationInfo);
        return label == null || label.length() == 0 ? context.getPackageName() : label.toString();
    }

    /**
     * The manifest's versionName, or the version code as text when versionName is not set.
     */
    public static String getAppVersionString(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        if (packageInfo != null && packageInfo.versionName != null) {
            return packageInfo.versionName;
        }
        return String.valueOf(getVersionCode(context));
    }

    @SuppressWarnings("deprecation")
    public static int getVersionCode(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        if (packageInfo == null) {
            return 0;
        }
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? (int) packageInfo.getLongVersionCode() : packageInfo.versionCode;
    }

    /**
     * The time this build was installed on the device, as UTC {@code yyyy-MM-dd'T'HH:mm:ss'Z'};
     * never null.
     */
    public static String getBuildDate(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        long time = packageInfo == null ? 0L : packageInfo.lastUpdateTime;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    /**
     * The {@code appKey} build setting, or null when it is not set (callers then use the app name).
     * Also null before the application has loaded its build settings.
     */
    public static String getAppkey() {
        IonApplication application = IonApplication.getInstance();
        if (application == null || application.getBuildSettings() == null) {
            return null;
        }
        return application.getBuildSettings().getValue(APP_KEY_SETTING);
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(TAG, "Could not read the package info", e);
            return null;
        }
    }
}
