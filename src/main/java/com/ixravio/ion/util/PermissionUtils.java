package com.ixravio.ion.util;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ixravio.ion.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime (dangerous) permissions that the app's manifest asks for.
 */
public final class PermissionUtils {

    private static final String TAG = PermissionUtils.class.getSimpleName();

    private static final int PERMISSIONS_REQUEST_CODE = 1001;

    private PermissionUtils() {
        // static methods only
    }

    /**
     * Returns the runtime permissions requested in the manifest that are not granted yet; empty
     * when all are granted or before API 23, where they are granted at install.
     */
    public static List<String> checkForPermissions(Activity activity) {
        List<String> notGranted = new ArrayList<>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return notGranted;
        }
        PackageManager packageManager = activity.getPackageManager();
        String[] requested = null;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
            requested = packageInfo.requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(TAG, "Could not read the app's permissions", e);
        }
        if (requested == null) {
            return notGranted;
        }
        for (String permission : requested) {
            if (isRuntimePermission(packageManager, permission)
                    && ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                notGranted.add(permission);
            }
        }
        return notGranted;
    }

    /**
     * Asks the system for the permissions; the answer arrives in the activity's
     * onRequestPermissionsResult.
     */
    public static void requestPermissions(Activity activity, String[] permissions) {
        ActivityCompat.requestPermissions(activity, permissions, PERMISSIONS_REQUEST_CODE);
    }

    private static boolean isRuntimePermission(PackageManager packageManager, String permission) {
        try {
            PermissionInfo info = packageManager.getPermissionInfo(permission, 0);
            return (info.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS;
        } catch (PackageManager.NameNotFoundException e) {
            // unknown to the system, so it cannot be granted at run time
            return false;
        }
    }
}
