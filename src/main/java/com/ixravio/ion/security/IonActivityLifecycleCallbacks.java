/*
 * Tracks the app's activities so the app knows when it goes to the foreground or background. Each
 * start and stop moves a counter: the first start uploads the checkpoint archive and the last stop
 * archives pending checkpoints. It also keeps the application's weak reference to the current
 * activity. Resume marks that activity as current and reports foreground; pause clears it, so a
 * stop with no activity resumed in between reports background.
 */
package com.ixravio.ion.security;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.CheckpointLogger;
import com.ixravio.ion.operations.CheckpointService;

import java.lang.ref.WeakReference;

public class IonActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = IonActivityLifecycleCallbacks.class.getSimpleName();

    /**
     * Number of activities started and not yet stopped. When switching from A to B, B starts
     * before A stops, so the count goes 1, 2, 1 and neither the upload nor the archive fires.
     */
    public int count;

    public IonApplication ionApplication;

    public IonActivityLifecycleCallbacks(IonApplication application) {
        count = 0;
        ionApplication = application;
    }

    private void log(Activity a, String s) {
        Logger.d(a.getClass().getSimpleName(), s);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        log(activity, "onActivityCreated");

        // Set only when no live activity is recorded, so a newly created activity never replaces
        // the resumed one.
        if (ionApplication.currentWeakActivity == null || ionApplication.currentWeakActivity.get() == null) {
            ionApplication.currentWeakActivity = new WeakReference<>(activity);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        log(activity, "onActivityStarted");
        count++;
        if (count == 1) {
            CheckpointService.forceUploadArchive();
        }
        if (ionApplication.currentWeakActivity == null || ionApplication.currentWeakActivity.get() == null) {
            ionApplication.currentWeakActivity = new WeakReference<>(activity);
        }
        CheckpointService.enableCheckpointSend();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Static flag, so APP_DISPLAYED is logged only on the first resume in the process.
        if (!IonApplication.appDisplayed) {
            IonApplication.appDisplayed = true;
            CheckpointLogger.logEvent(activity, "APP_DISPLAYED");
        }
        // false means foreground; the application only broadcasts when the state actually flips.
        ionApplication.handleAppStateChange(false);

        log(activity, "onActivityResumed");
        ionApplication.currentWeakActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        log(activity, "onActivityPaused");
        // Cleared on pause so that if no other activity resumes before this one stops, the check
        // in onActivityStopped sees null and reports background.
        ionApplication.currentWeakActivity = null;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        log(activity, "onActivityStopped");
        count--;
        if (count == 0) {
            CheckpointService.archivePendingCheckpoints(ionApplication);
        }
        // During an activity switch the next activity has already resumed, so this is non-null and
        // no background change is reported.
        if (ionApplication.getCurrentActivity() == null) {
            Logger.d(TAG, "Activity is currently null, putting the app in background.");
            ionApplication.handleAppStateChange(true);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        log(activity, "onActivitySaveInstanceState");
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        log(activity, "onActivityDestroyed");
    }
}
