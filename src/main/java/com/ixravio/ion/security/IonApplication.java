/*
 * Base application that sets up each process: it records the static instance, reads debug and
 * local-authentication flags from BuildSettings, attaches the exception reporter, configures
 * WebView, runs the subclass's setupAuthentication and registers the lifecycle callbacks. It holds
 * state shared with IonActivityLifecycleCallbacks: the weak current-activity reference and the
 * appInForeground flag. handleAppStateChange turns that flag into a local broadcast. Encryption is
 * built lazily on the first getEncryption call. The request queue is only what setQueue last
 * stored. Subclasses supply getBaseUrl and setupAuthentication.
 */
package com.ixravio.ion.security;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDexApplication;

import com.android.volley.RequestQueue;
import com.ixravio.ion.app.BuildSettings;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.CheckpointLogger;
import com.ixravio.ion.operations.CheckpointService;
import com.ixravio.ion.operations.IonExceptionReporter;
import com.ixravio.ion.reporting.ProcessUtil;
import com.ixravio.ion.util.Encryption;
import com.ixravio.ion.util.EncryptionException;
import com.ixravio.ion.util.EncryptionHelper;
import com.ixravio.ion.util.PRNGFixes;
import com.google.gson.JsonObject;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class is primarily responsible for setting up encryption and holding the Volley request queue.
 */
public abstract class IonApplication extends MultiDexApplication {

    private static final String TAG = IonApplication.class.getSimpleName();


    public static final String EXTRA_IS_APP_IN_BACKGROUND =
            "com.ixravio.ion.security.background.extra.IS_APP_IN_BACKGROUND";

    public static final String ACTION_APP_IN_BACKGROUND =
            "com.ixravio.ion.security.action.APP_IN_BACKGROUND";

    /**
     * Assigned in onCreate; getInstance returns null before that.
     */
    private static IonApplication instance;
    public Encryption encryption;
    /**
     * Written by the lifecycle callbacks; held weakly so a finished activity can still be garbage
     * collected.
     */
    public WeakReference<Activity> currentWeakActivity;
    public RequestQueue queue;

    /**
     * Static, so once the first resume sets it, it stays true for the life of the process.
     */
    public static boolean appDisplayed = false;

    public boolean isDebug;

    public boolean isAuthenticatingApplication = false;

    public boolean isLocalAuthenticatingApplication = false;


    /**
     * Starts false, so the first foreground report always broadcasts.
     */
    public final AtomicBoolean appInForeground = new AtomicBoolean(false);

    public IonExceptionReporter reporter;

    public BuildSettings buildSettings;

    public boolean isSSOAuthnStatePending = false;

    public static IonApplication getInstance() {
        return instance;
    }

    public void attachExceptionHandler() {
        // Reads the static instance, so it must run after onCreate assigns it, which onCreate does
        // before calling this.
        reporter = new IonExceptionReporter(instance);
        reporter.attach();
    }

    public HashMap<String, Boolean> getApplicationJSCapabilities() {
        return new HashMap<>();
    }

    public BuildSettings getBuildSettings() {
        return buildSettings;
    }

    public Activity getCurrentActivity() {
        return currentWeakActivity == null ? null : currentWeakActivity.get();
    }

    public synchronized Encryption getEncryption() {
        // Synchronized so that concurrent first callers build a single Encryption from the stored
        // hmac salt, salt and password seed. Any EncryptionException becomes an unchecked
        // RuntimeException for the caller.
        if (encryption == null) {
            Logger.d(TAG, "Setting up encryption");
            try {
                byte[] hmacSecret = EncryptionHelper.getSalt("hmacsalt", this);
                byte[] salt = EncryptionHelper.getSalt("salt", this);
                String seed = EncryptionHelper.getSecureString("passwordseed", this);
                encryption = new Encryption(salt, hmacSecret, seed.toCharArray());
            } catch (EncryptionException e) {
                throw new RuntimeException("Failed to create app encryption", e);
            }
        }
        return encryption;
    }

    public JsonObject getFrameworkJSCapabilities() {
        return new JsonObject();
    }

    public IonActivityLifecycleCallbacks getLifecycleCallbacks() {
        return new IonActivityLifecycleCallbacks(this);
    }

    public synchronized RequestQueue getQueue() {
        return this.queue;
    }

    /**
     * This method broadcasts when app background state changes
     */
    public void handleAppStateChange(final boolean appInBackground) {
        // compareAndSet expects the opposite of the new state. Going to background (true) succeeds
        // only while the flag is true, then sets it false; going to foreground (false) succeeds
        // only while it is false. Repeated calls with the same value therefore broadcast once.
        if (appInForeground.compareAndSet(appInBackground, !appInBackground)) {
            Intent intent = new Intent(ACTION_APP_IN_BACKGROUND);
            intent.putExtra(EXTRA_IS_APP_IN_BACKGROUND, appInBackground);
            LocalBroadcastManager.getInstance(IonApplication.this).sendBroadcast(intent);
            Logger.d(TAG, "Change in App background state occurred, so broadcasting with appInBackground: " +
                appInBackground);
        }
    }

    public boolean isDebugBuild() {
        return isDebug;
    }

    public boolean isLocalAuthenticatingApplication() {
        return isLocalAuthenticatingApplication;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CheckpointLogger.logEvent(this, "APP_WILL_LAUNCH");

        Logger.d(TAG, "Starting application");
        instance = this;

        // Clears the current activity, queue and encryption so that each launch starts without
        // them.
        reset();

        try {
            // Any failure here is rethrown and stops startup.
            PRNGFixes.apply();
        } catch (Throwable t) {
            throw new RuntimeException("Error installing", t);
        }

        buildSettings = new BuildSettings(this);

        // Needs buildSettings to be assigned first. A missing value counts as false, and
        // parseBoolean is true only for "true" in any case.
        String enableDebug = IonApplication.getInstance().getBuildSettings().getValue("enableDebugSettings");
        String localAuthenticationApp = IonApplication.getInstance().getBuildSettings().getValue("localAuthenticationApp");

        isDebug = (enableDebug == null) ? false : Boolean.parseBoolean(enableDebug);
        isLocalAuthenticatingApplication = (localAuthenticationApp == null) ? false : Boolean.parseBoolean(localAuthenticationApp);


        attachExceptionHandler();


            // Remote processes skip WebView debugging, the authenticating flag and the
            // START_APPLICATION event, but still run setupAuthentication.
            final boolean isRemote = ProcessUtil.isRemote(this);

            // Per-process data directories for WebView are only supported with Android Pie or above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Android forbids two processes from sharing a WebView data directory, so the
                // process name makes each suffix unique and keeps it the same across launches.
                // This must run before any WebView is created in the process.
                WebView.setDataDirectorySuffix(ProcessUtil.getProcessName(this));
            }

            if (isDebug && !isRemote) {
                WebView.setWebContentsDebuggingEnabled(true);
            }

            setupAuthentication();



            if (!isRemote) {
                isAuthenticatingApplication = true;
                CheckpointLogger.logEvent(this, "START_APPLICATION");
            }





        // Registered last, so the callbacks only see activities after setup is done.
        registerActivityLifecycleCallbacks(getLifecycleCallbacks());
    }

    @Override
    public void onTerminate() {
        // Archives pending checkpoints before the framework's termination.
        CheckpointService.archivePendingCheckpoints(this);
        super.onTerminate();
    }

    public void reset() {
        currentWeakActivity = null;
        queue = null;
        encryption = null;
    }

    public void setIsAuthenticatingApplication(boolean status) {
        this.isAuthenticatingApplication = status;
    }


    public synchronized void setQueue(RequestQueue queue) {
        this.queue = queue;
    }

    public abstract String getBaseUrl();

    public boolean isMockMode() {
        return false;
    }

    public abstract void setupAuthentication();

}
