/*
 * Exercises PermissionActivity against a package set up before each test to request INTERNET and
 * the dangerous CAMERA permission, with a labelled camera group. One test denies the camera
 * through onRequestPermissionsResult and then checks the listed group, the explanation text and
 * the settings intent. The other grants the camera and checks that the screen finishes. Both first
 * call checkPermissions on the launched activity, which opens PermissionActivity, and then call it
 * again on that screen.
 */
package com.ixravio.ion.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.provider.Settings;

import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.Screen;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The permissions screen for an app that asks for the camera: checkPermissions opens it, the system is asked,
 * a denied permission is listed, and its button opens the app's page in the system settings.
 */
public class PermissionActivityTest extends AppTest {
    /**
     * The Robolectric application whose package info and granted permissions the shadows change.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void appAsksForTheCamera() {
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        // INTERNET is a normal permission and CAMERA a dangerous one, so only CAMERA is expected
        // in the later request.
        packages.getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions =
                new String[] {Manifest.permission.INTERNET, Manifest.permission.CAMERA};
        PermissionInfo camera = new PermissionInfo();
        camera.name = Manifest.permission.CAMERA;
        camera.group = Manifest.permission_group.CAMERA;
        // PROTECTION_DANGEROUS makes the camera a runtime permission that can be denied.
        camera.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
        packages.addPermissionInfo(camera);
        PermissionGroupInfo group = new PermissionGroupInfo();
        group.name = Manifest.permission_group.CAMERA;
        // This label is the text the denied list is later checked for.
        group.nonLocalizedLabel = "Camera";
        group.icon = android.R.drawable.ic_menu_camera;
        packages.addPermissionGroupInfo(group);
    }

    @Test
    public void aDeniedPermissionIsListedAndTheButtonOpensTheAppsSettings() {
        PermissionActivity.checkPermissions(driver.launch());
        PermissionActivity screen = driver.waitFor(PermissionActivity.class);
        PermissionActivity.checkPermissions(screen);
        driver.settle();
        // The second checkPermissions call is followed by the standard request-permissions intent,
        // which asks only for CAMERA.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, driver.takeExternal().getAction());
        assertArrayEquals(new String[] {Manifest.permission.CAMERA},
                shadowOf(screen).getLastRequestedPermission().requestedPermissions);

        // The request code is read back from the shadow so the result matches the pending request.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(Screen.texts(screen).contains("Camera"));
        assertTrue(Screen.texts(screen).contains(
                "Ion needs this permission to work. Allow it in the app settings (1 permission)."));
        Screen.withText(screen, "Open settings").performClick();
        driver.settle();
        Intent settings = driver.takeExternal();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent names this app through a package: URI.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    @Test
    public void onceEverythingIsGrantedThePermissionScreenCloses() {
        PermissionActivity.checkPermissions(driver.launch());
        PermissionActivity screen = driver.waitFor(PermissionActivity.class);
        // CAMERA is granted before the second check, so nothing is left to ask and the screen
        // finishes instead of sending a request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PermissionActivity.checkPermissions(screen);
        driver.settle();
        assertTrue(screen.isFinishing());
        assertFalse(driver.top() instanceof PermissionActivity);
    }
}
