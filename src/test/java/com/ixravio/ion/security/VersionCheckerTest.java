package com.ixravio.ion.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.google.gson.Gson;
import com.ixravio.ion.apiclient.versioning.VersioningResponse;
import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.Flows;
import com.ixravio.ion.testing.Screen;
import com.ixravio.ion.testing.Steps;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import standin.SignInServer;

/**
 * The version check's rules: a passed check is not repeated for a day; an expired version gets only
 * "Update", which opens the update link in the store app or, when nothing can open it, the fallback page;
 * a check that cannot reach the server offers Retry.
 */
public class VersionCheckerTest extends AppTest {
    private static final String STORE_LINK = "market://details?id=com.ixravio.android.orion";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AtomicInteger continued = new AtomicInteger();

    @Before
    public void preferencesOfThisApp() {
        // The checker keeps the preferences of the first app of this JVM; each test has its own app.
        VersionChecker.setPreferences(null);
    }

    @Test
    public void passedCheckIsNotRepeatedForADayThenAnExpiredVersionMustUpdate() {
        IonActivity login = atSignInPage();   // version 1.0 passed, no dialog
        appVersion("0.8");
        lastCheckHoursAgo(23);
        VersionChecker.checkVersion(login, (dialog, which) -> continued.incrementAndGet());
        assertEquals(1, continued.get());
        assertFalse(Flows.dialogShown());

        lastCheckHoursAgo(25);
        VersionChecker.checkVersion(login, (dialog, which) -> continued.incrementAndGet());
        Steps.waitForText(driver, "This version of the app is no longer supported. Please update it.");
        assertFalse(Screen.texts(login).contains("Later"));

        storeAppInstalled();
        Screen.withText(login, "Update").performClick();
        driver.settle();
        assertEquals(STORE_LINK, driver.takeExternal().getDataString());
        assertTrue(login.isFinishing());
        assertEquals(1, continued.get());
    }

    @Test
    public void updateOpensTheFallbackPageWhenNothingOpensTheLink() {
        driver.launch();
        IonActivity screen = driver.waitFor(GettingStartedActivity.class);
        VersioningResponse expired = new Gson().fromJson("{\"latestVersion\":false,\"daysTillExpired\":0,\"updateUrl\":\""
                + STORE_LINK + "\"}", VersioningResponse.class);

        VersionChecker.showUpdateRequiredDialog(screen, screen, true, expired, null);
        Steps.waitForText(driver, "This version of the app is no longer supported. Please update it. Unsaved work will be lost.");
        Screen.withText(screen, "Update").performClick();

        driver.settle();
        assertEquals(server.baseUrl(true) + "/application/update", driver.takeExternal().getDataString());
    }

    @Test
    public void checkThatCannotReachTheServerCanBeRetried() throws Exception {
        IonActivity login = atSignInPage();
        lastCheckHoursAgo(25);
        server.stop();
        VersionChecker.checkVersion(login, (dialog, which) -> continued.incrementAndGet());
        driver.waitUntil("the connection error", Flows::dialogShown);
        assertEquals(0, continued.get());

        server = SignInServer.start();
        Screen.withText(login, "Retry").performClick();
        driver.waitUntil("the check passed", () -> continued.get() == 1);
    }

    /** Provisions with the SSO tenant's code up to its sign-in page (the version check passes on the way). */
    private IonActivity atSignInPage() {
        Flows.enterAccessCode(driver, "LAKE-OPEN");
        assertFalse(Flows.dialogShown());
        driver.takeExternal();
        return (IonActivity) driver.top();
    }

    /** Moves the time of the last passed check back, as if it had passed that many hours ago. */
    private void lastCheckHoursAgo(int hours) {
        SharedPreferences kept = app.getSharedPreferences("com.ixravio.ion.util.PreferenceHelper", Context.MODE_PRIVATE);
        kept.edit().putLong("last_version_check", System.currentTimeMillis() - Duration.ofHours(hours).toMillis()).commit();
    }

    private void appVersion(String version) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = version;
    }

    private void storeAppInstalled() {
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new android.content.pm.ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "com.android.vending.AssetBrowserActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_LINK)), store);
    }
}
