/*
 * Keeps this process's authentication state, picks either an SSO or a non-SSO authentication
 * manager, builds the network request queue, and sends state changes to other apps as broadcasts.
 * setupAuthentication registers the receivers. getAuthnState restores the state lazily through
 * restoreAuthentication, which hands off to the current manager. setAuthnState stores a new state
 * and announces it through setNonSSOAuthnState or sendSSOBroadcast, depending on isSSOEnabled. The
 * shared state is currentAuthnState, queue and authenticationManager. Setting currentAuthnState to
 * null forces a restore on the next read. Setting queue or authenticationManager to null makes the
 * next getter rebuild or re-choose it.
 */
package com.ixravio.ion.security;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.RequestQueue;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.CheckpointExecutorDelivery;
import com.ixravio.ion.operations.IonAuthnRemoteErrorLog;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.reporting.ProcessUtil;
import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.request.DelaySimulatingStack;
import com.ixravio.ion.request.MemoryCache;
import com.ixravio.ion.request.security.DiskNetwork;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.request.security.RecordingExecutorDelivery;
import com.ixravio.ion.request.security.ResponseRecord;
import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.security.authentication.IonAuthenticationManager;
import com.ixravio.ion.security.authentication.SSOAuthenticationManager;
import com.ixravio.ion.security.authentication.pin.PinUnlockActivity;
import com.ixravio.ion.security.zenvovo.ZenvovoManager;
import com.ixravio.ion.session.AuthnResponse;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.IonSessionUtils;
import com.ixravio.ion.session.SessionCheckHandler;
import com.ixravio.ion.session.SharedInactivityReceiver;
import com.ixravio.ion.session.User;
import com.ixravio.ion.util.CertUtil;
import com.ixravio.ion.util.SDCardUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

/**
 * The Ion application supporting the Ion authentication service. This class manages storing and receiving broadcasts for
 * application authentication states.
 */
@Instrumented
public class IonAuthnApplication extends IonApplication {

    private static final String TAG = IonAuthnApplication.class.getSimpleName();
    private static final HashMap<String, Boolean> frameworkJSCapabilities = new HashMap<>();

    /**
     * Null means the state is not yet known, and getAuthnState then restores it. The receivers and
     * the SSO flag methods also write this field directly, without going through setAuthnState, so
     * those writes send no broadcast.
     */
    public AuthnState currentAuthnState;
    /**
     * When non-null, getBaseUrl returns this instead of the region URL. It is filled from the
     * debug settings in setupAuthentication.
     */
    public String customBaseUrl;
    /**
     * Root folder of recorded traffic. The mock queue's DiskNetwork reads from it, and setMockUser
     * rebuilds a session from the files under it.
     */
    private String recordsDirectory;

    /**
     * isSSOEnabled and isSSOEnabledRemote return false when Build.DEVICE equals either of these
     * two names, compared ignoring case.
     */
    private static final String DEVICE_MC40 = "MC40";
    private static final String DEVICE_MC40N0 = "MC40N0";

    /**
     * Set to true by backgroundLogoutReceiver when another app's SSO broadcast ends the session
     * while this app is in the background. Nothing in this class sets it back to false.
     */
    public static boolean backgroundLogoutOccurred = false;

    /**
     * Three-valued. TRUE and FALSE come from enableSSOFeatureFlag and disableSSOFeatureFlag, and
     * resetSSOState clears it to null. In the fallback path of isSSOEnabled, null counts as true.
     */
    public static Boolean ssoFeatureFlagFound = null;

    /**
     * Created lazily by getAuthenticationManager. Setting it to null makes the next call choose
     * between the SSO and non-SSO manager again.
     */
    public AuthenticationManager authenticationManager;

    /**
     * Sent under AUTHN_BROADCAST_VERSION_EXTRA on both the non-SSO and the SSO state broadcasts.
     */
    public static final String AUTHN_BROADCAST_VERSION = "2.0";
    public static final String AUTHN_BROADCAST_VERSION_EXTRA = "com.ixravio.ion.session.AUTH_BROADCAST_VERSION_EXTRA";
    /**
     * Extra keys that sendSSOBroadcast fills from the user, tenant and session when those values
     * are present.
     */
    public static final String PRINCIPAL_KEY_EXTRA = "com.ixravio.ion.session.PRINCIPAL_KEY";
    public static final String REGION_ID_EXTRA = "com.ixravio.ion.session.REGION_ID";
    public static final String REALM_KEY_EXTRA = "com.ixravio.ion.session.REALM_KEY";
    public static final String SESSION_ID_EXTRA = "com.ixravio.ion.session.SESSION_ID";
    public static final String TENANT_ID_EXTRA = "com.ixravio.ion.session.TENANT_ID";
    public static final String USER_NAME_EXTRA = "com.ixravio.ion.session.USER_NAME";

    /**
     * Receives timeout status broadcasts and handles login state changes across processes.
     */
    private final BroadcastReceiver timeoutStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Does nothing when SSO is enabled. Otherwise it reloads the state from storage and
            // compares it with the state held before the broadcast. It then clears network and
            // session data when another process logged in or out, and drives the visible activity
            // for changes that came from any other source.
            String processName = ProcessUtil.getProcessName(context);
            Logger.d(TAG, "timeoutStatusReceiver Received Broadcast from process:" + processName);

            if (isSSOEnabled()) {
                return;
            }

            // The old state must be read before the reload, because setAuthnState below overwrites
            // currentAuthnState and the comparison needs both values.
            AuthnState oldState = getAuthnState();
            TimeoutTracker.initializeCachedUserRecord();
            boolean fromLogoutOrLogin = intent.getBooleanExtra(TimeoutTracker.LOGIN_LOGOUT, false);

            // forcePinIfValid is false and forceReload is true. If the restored value differs from
            // the current one, setAuthnState also broadcasts it.
            setAuthnState(restoreAuthentication(false, true));
            Logger.d(TAG, "timeoutStatusReceiver old:" + oldState + " new:" + currentAuthnState);
            if (oldState != currentAuthnState && fromLogoutOrLogin) {
                Logger.d(TAG, "received state change from another process:" + ProcessUtil.getProcessName(context));

                // A fresh login, rather than a PIN unlock, drops the queue. The next getQueue then
                // builds a new one, whose SSL socket factory comes from the tenant now stored.
                if (currentAuthnState == AuthnState.LOGGED_IN && oldState != AuthnState.PIN_REQUIRED) {
                    queue = null;
                } else if (currentAuthnState == AuthnState.NO_CERTIFICATE || currentAuthnState == AuthnState.LOGIN_REQUIRED) {
                    CertUtil.resetAll();
                    queue = null;
                    IonSessionUtils.clear(context);
                }
            }

            // UI reactions happen only when the state before the reload had a session. For
            // example, an old state of LOGIN_REQUIRED only logs a message.
            if (oldState != AuthnState.LOGIN_REQUIRED && oldState != AuthnState.NO_CERTIFICATE) {
                Activity current = getCurrentActivity();
                if (current instanceof IonActivity) {
                    IonActivity currentActivity = (IonActivity) current;
                    // only react to changes that did not come from a login or logout in another process
                    if (!fromLogoutOrLogin) {
                        final boolean isPinUnlockActivity = current instanceof PinUnlockActivity;
                        final boolean isAuthnActivity = current instanceof IonAuthnActivity;

                        // NO_CERTIFICATE logs out from any IonActivity. LOGIN_REQUIRED logs out
                        // only when the PIN screen or an authentication activity is showing.
                        if (currentAuthnState == AuthnState.NO_CERTIFICATE ||
                                (currentAuthnState == AuthnState.LOGIN_REQUIRED && (isPinUnlockActivity || isAuthnActivity))) {
                            getAuthenticationManager().logout(currentActivity);
                        } else if (currentAuthnState == AuthnState.PIN_REQUIRED && isAuthnActivity && !isPinUnlockActivity) {
                            currentActivity.showSplash();
                            IonSessionHelper.checkSession(currentActivity, new IonSessionCheckHandler(IonAuthnApplication.this));
                        } else if (currentAuthnState == AuthnState.REAUTH_REQUIRED && isAuthnActivity) {
                            // After the forced login starts, a PIN screen that is showing is
                            // finished, so it does not stay behind the login.
                            getAuthenticationManager().forceLogin(currentActivity, null, false);
                            if (isPinUnlockActivity) {
                                current.finish();
                            }
                        }
                    }
                }
            } else {
                Logger.d(TAG, "Ignoring Alarm due to not logged in");
            }
        }
    };

    /**
     * Registered with LocalBroadcastManager in setupAuthentication, so only this app can trigger
     * it. It acts only when SSO is enabled. While the app is in the background with a session, it
     * listens for SSO state broadcasts from other apps; in the foreground it stops listening.
     */
    public final BroadcastReceiver appStateChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            Logger.d(TAG, "App background state broadcast received with Intent :" + intent.getAction());

            // A missing extra reads as false, so the broadcast is then handled as a move to the
            // foreground.
            final boolean isAppInBackground = intent.getBooleanExtra("com.ixravio.ion.security.background.extra.IS_APP_IN_BACKGROUND", false);
            Logger.d(TAG, "App state has changed to : " + (isAppInBackground ? "APP_IN_BACKGROUND" : "APP_IN_FOREGROUND"));

            if (isSSOEnabled()) {
                Application app = IonApplication.getInstance();

                boolean isSessionPresent = AuthnState.isSessionCreatedState(getAuthnState());
                if (isAppInBackground) {
                    SSOAuthnStateTracker.track(false);
                    // The logout listener is registered only in the main process and only when a
                    // session exists to be ended.
                    if (!ProcessUtil.isRemote(app) && isSessionPresent) {
                        Logger.d(TAG, "Registering background logout receiver");
                        app.registerReceiver(backgroundLogoutReceiver, new IntentFilter("com.ixravio.ion.security.SSOAuthnState"));
                    }
                } else {
                    if (isSessionPresent) {
                        SSOAuthnStateTracker.track(true);
                    }
                    try {
                        Logger.d(TAG, "Unregistering background logout receiver");
                        // Unregistering a receiver that was never registered throws
                        // IllegalArgumentException. That happens when the app went to the
                        // background without a session, so the exception is caught.
                        app.unregisterReceiver(backgroundLogoutReceiver);
                    } catch (IllegalArgumentException e) {
                        Logger.i(TAG, "Unregister of the logout background receiver failed.");
                    }
                }
            }
        }
    };

    /**
     * Main process only. When an incoming SSO broadcast carries a state without a session while
     * this app still has one, the app marks itself as needing login. It writes the field directly,
     * so no broadcast of its own is sent back.
     */
    public final BroadcastReceiver backgroundLogoutReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final boolean isRemote = ProcessUtil.isRemote(context);
            if (!isRemote) {
                boolean receivedSessionCreatedState = AuthnState.isSessionCreatedState(AuthnState.getCurrent(intent));
                if (!receivedSessionCreatedState && AuthnState.isSessionCreatedState(getAuthnState())) {
                    Logger.d(TAG, "Background logout caught by " + IonAuthnApplication.getInstance().getPackageName());
                    backgroundLogoutOccurred = true;
                    currentAuthnState = AuthnState.LOGIN_REQUIRED;
                }
            }
        }
    };

    /**
     * Listens for user-activity broadcasts once setupAuthentication registers it; onTerminate
     * unregisters it.
     */
    private final SharedInactivityReceiver inactivityReceiver = new SharedInactivityReceiver();

    @TargetApi(Build.VERSION_CODES.O)
    private void createShortcut() {
        // Runs once per install. The first-run flag is written before any shortcut work, so a
        // shortcut that fails is not tried again on later starts.
        Logger.d(TAG, "createShortcut");
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean firstRun = sharedPreferences.getBoolean("ixravio_preference_first_run", true);
        if (!firstRun) {
            return;
        }
        sharedPreferences.edit().putBoolean("ixravio_preference_first_run", false).apply();

        // Above API 25, the framework's ShortcutManager is used. At API 25 and below, the
        // launcher's uninstall and install shortcut broadcasts are used instead.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            ShortcutManager shortcutManager = getApplicationContext().getSystemService(ShortcutManager.class);
            if (shortcutManager == null) {
                Logger.d(TAG, "shortcutManager is null");
                return;
            }

            // Clears every dynamic shortcut of the app before adding the single debug-settings
            // shortcut. The shortcut is added only when the launcher reports pin support.
            shortcutManager.removeAllDynamicShortcuts();
            if (shortcutManager.isRequestPinShortcutSupported()) {
                Intent shortcutIntent = new Intent(getApplicationContext(), DebugModeSettingsActivity.class);
                shortcutIntent.setAction(Intent.ACTION_VIEW);

                ShortcutInfo shortcut = new ShortcutInfo.Builder(getApplicationContext(), "debugSettings")
                        .setShortLabel("Debug Settings")
                        .setLongLabel("Settings for Debugging")
                        .setIcon(Icon.createWithResource(getApplicationContext(), R.drawable.ixravio_logo_cropped))
                        .setIntent(shortcutIntent)
                        .build();
                List<ShortcutInfo> shortcuts = Collections.singletonList(shortcut);
                shortcutManager.addDynamicShortcuts(shortcuts);
            } else {
                Logger.d(TAG, "Shortcuts not supported");
            }
        } else {
            // Sends the uninstall broadcast under the same name before the install broadcast, so
            // repeated installs do not pile up icons. The "duplicate" extra set to false asks the
            // launcher not to make copies.
            Logger.d(TAG, "API level <= 25: reverting to old strategy");
            //Remove an old shortcut.
            Intent removeIntent = new Intent();

            removeIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(getApplicationContext(), DebugModeSettingsActivity.class));
            removeIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getPackageName());
            removeIntent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
            removeIntent.putExtra("duplicate", false);
            sendBroadcast(removeIntent);

            Intent shortcutIntent = new Intent(this, DebugModeSettingsActivity.class);
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            //Add a shortcut icon.
            Intent installIntent = new Intent();
            installIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            installIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getPackageName());
            installIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this, R.drawable.ixravio_logo_cropped));
            installIntent.putExtra("duplicate", false);
            installIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            sendBroadcast(installIntent);
        }
    }

    private String getConfiguredRecordingDirectory() {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        final String recordDirectory = sharedPreferences.getString("transactions_directory_key", "IxravioTraffic");
        // For example, the default setting gives "<external storage>/IxravioTraffic/". The trailing
        // slash lets callers append file names directly.
        return Environment.getExternalStorageDirectory() + "/" + recordDirectory + "/";
    }

    public static boolean getZenvovoBuildFlag() {
        // Boolean.parseBoolean gives true only for the text "true", ignoring case. A missing value
        // or any other value turns the flag off.
        return Boolean.parseBoolean(IonApplication.getInstance().getBuildSettings().getValue("enableZenvovoIntegration"));
    }

    public static IonAuthnApplication getInstance() {
        return (IonAuthnApplication) IonApplication.getInstance();
    }

    private synchronized RequestQueue getMockQueue() {
        // Answers every request from a memory cache and from the recordings under
        // recordsDirectory, and starts the queue before returning it. setRecordsDirectory sets
        // queue to null so that getQueue rebuilds it with a new folder.
        Logger.d(TAG, "getMockQueue");
        RequestQueue queue = new RequestQueue(new MemoryCache(), new DiskNetwork(recordsDirectory));
        queue.start();
        return queue;
    }

    private synchronized RequestQueue getNonMockQueue() {
        Logger.d(TAG, "getNonMockQueue");

        // This setting is static and applies to every HttpURLConnection in the process, not only
        // to this queue.
        HttpURLConnection.setFollowRedirects(false);

        SSLSocketFactory sslSocketFactory = null;
        ProvisionedTenant tenant = IonAuthnSessionUtils.getTenantInfo();
        // A tenant-specific socket factory is used only when a tenant with a region is stored.
        // Otherwise the queue is built with a null factory.
        if (tenant != null && tenant.regionId != null) {
            sslSocketFactory = CertUtil.getSSLSocketFactory(tenant.prod, tenant.regionId);
        }

        String packageName = getPackageName();
        // Traffic is recorded only in debug builds with recording turned on, and only when the
        // package name contains staging, sandbox or dev. For example, a debug package ending in
        // ".dev" records, while any other package uses the normal queue.
        if (isDebug && DebugModeSettingsActivity.recordTransactions(this) && (
                packageName.contains("staging") ||
                        packageName.contains("sandbox") ||
                        packageName.contains("dev"))) {
            // The stack adds the configured network delay. RecordingExecutorDelivery delivers on
            // the main looper and writes responses under the configured recording folder.
            DelaySimulatingStack stack = new DelaySimulatingStack(sslSocketFactory);
            stack.setNetworkDelay(DebugModeSettingsActivity.getNetworkDelay(this));
            return CernVolley.newRequestQueue(this,
                    new RecordingExecutorDelivery(new Handler(Looper.getMainLooper()), getConfiguredRecordingDirectory()), stack);
        } else {
            return CernVolley.newRequestQueue(this, sslSocketFactory, new CheckpointExecutorDelivery(new Handler(Looper.getMainLooper())));
        }
    }

    public static boolean getSSOBuildFlag() {
        // Parsed the same way as the other build flag: anything other than "true" (ignoring case)
        // reads as false.
        return Boolean.parseBoolean(IonApplication.getInstance().getBuildSettings().getValue("useSSOAuthentication"));
    }

    private static boolean isDeviceSSOBlackListed() {
        return Build.DEVICE.equalsIgnoreCase(DEVICE_MC40) || Build.DEVICE.equalsIgnoreCase(DEVICE_MC40N0);
    }

    public static boolean isLoggedInState() {
        // Reads the field directly without restoring it, so an unknown (null) state counts as not
        // logged in. PIN_REQUIRED and REAUTH_REQUIRED count as logged in because a session still
        // exists.
        return (getInstance().currentAuthnState == AuthnState.LOGGED_IN || getInstance().currentAuthnState == AuthnState.PIN_REQUIRED
                || getInstance().currentAuthnState == AuthnState.REAUTH_REQUIRED);
    }

    /**
     * Returns if SSO is enabled by checking if an SSO session exists.<br/>
     * <br/>
     * This also checks if SSO is disabled (by checking if device is blacklisted),<br/>
     * if SSO feature flag is disabled, or if SSO is possible.
     *
     * @return true if SSO is enabled and session exists
     */
    public static boolean isSSOEnabled() {
        final boolean deviceIsBlacklisted = isDeviceSSOBlackListed();
        if (deviceIsBlacklisted) {
            return false;
        }

        boolean result;

        // When the session check gives a definite answer, only the build flag and that answer
        // decide the result. The feature flag and the possible marker are checked only when the
        // answer is null.
        Boolean ssoSessionExists = SSOAuthenticationManager.doesSSOSessionExist(IonApplication.getInstance(), false);
        if (ssoSessionExists != null) {
            result = getSSOBuildFlag() && ssoSessionExists;
        } else {
            // Example for the unknown case: with the build flag true, SSO marked possible and
            // ssoFeatureFlagFound null, the result is true. After disableSSOFeatureFlag sets
            // FALSE, the same inputs give false.
            boolean featureFlagValue = true;
            if (ssoFeatureFlagFound != null) {
                featureFlagValue = ssoFeatureFlagFound;
            }
            result = getSSOBuildFlag() && isSSOPossible() && featureFlagValue;
        }

        return result;
    }

    /**
     * Returns if SSO is enabled by checking if an SSO session exists.<br/>
     * <br/>
     * This also checks if SSO is disabled (by checking if device is blacklisted).<br/>
     * It does not check if the SSO feature flag is disabled.
     * It does not check if SSO is possible.
     *
     * @return true if SSO is enabled and session exists, false if SSO is NOT enabled, or null if unknown
     */
    public static Boolean isSSOEnabledRemote() {
        if (isDeviceSSOBlackListed()) {
            return false;
        }
        // Passes true as the second argument where isSSOEnabled passes false. A null (unknown)
        // answer is handed back unchanged, so the caller decides what unknown means.
        Boolean ssoSessionExists = SSOAuthenticationManager.doesSSOSessionExist(IonApplication.getInstance(), true);
        if (ssoSessionExists == null) {
            return null;
        } else {
            return getSSOBuildFlag() && ssoSessionExists;
        }
    }

    /**
     * Returns if SSO is possible by checking if the IS_POSSIBLE_KEY has been
     * set e.g. calling setSSOPossible.
     *
     * @return true if SSO is possible, false otherwise.
     */
    public static boolean isSSOPossible() {

        // Before Android R, the marker is a ".sso_possible" file in the shared directory. From R
        // on, it is a Boolean stored under IS_POSSIBLE_KEY in DeviceStorageUtil, and a missing
        // value reads as false.
        if (DeviceStorageUtil.isBeforeR()) {
            File ixravioDirectory = SDCardUtil.getIxravioDirectory();
            File sharedFileChecker = new File(ixravioDirectory.getAbsolutePath(), "/.sso_possible");
            Logger.d(TAG, "Looking for SSOPossible file");
            return sharedFileChecker.exists();
        } else {
            // The anonymous TypeToken subclass passes the Boolean type to getKeyValue so that the
            // value can be read back as a Boolean.
            Type type = new TypeToken<Boolean>() {
            }.getType();

            DeviceStorageUtil instance = DeviceStorageUtil.getInstance();
            Boolean isPossible = (Boolean) instance.getKeyValue("IS_POSSIBLE_KEY", type);
            return (isPossible == null) ? false : isPossible;
        }
    }

    private void setMockUser() {
        // Rebuilds a session from recorded files. It takes the first GET recording in
        // authn/session, skipping .reply and .request files, and reads the tenant key from its
        // request headers. It then stores the first .reply file found under
        // authn/<tenant>/session_complete as the authentication response, with a tenant named
        // "Mock". Any exception, or any path that stores no reply, ends with a warning and leaves
        // no user in the session.
        try {
            File authDir = new File(recordsDirectory + "/authn/session");

            if (authDir.exists()) {
                Gson gson = new Gson();
                String tenantId = null;
                File[] authnSessionFiles = authDir.listFiles();
                if (authnSessionFiles != null) {
                    for (File f : authnSessionFiles) {
                        String name = f.getName();
                        if (name.startsWith("GET") && !name.contains(".reply") && !name.contains(".request")) {
                            try (JsonReader sessionReader = new JsonReader(new FileReader(f))) {
                                ResponseRecord session = GsonInstrumentation.fromJson(gson, sessionReader, ResponseRecord.class);
                                tenantId = session.requestHeaders.get("Ixravio-Tenant-Key");
                            }
                            // Only the first matching GET file is read. If its headers have no
                            // tenant key, tenantId stays null and the search stops.
                            break;
                        }
                    }

                    if (tenantId != null) {
                        File sessionDir = new File(recordsDirectory + "/authn/" + tenantId + "/session_complete");
                        File[] sessionFiles = sessionDir.listFiles();
                        if (sessionFiles != null) {
                            for (File f : sessionFiles) {
                                String name = f.getName();
                                if (name.contains(".reply")) {
                                    AuthnResponse authnResponse;
                                    try (JsonReader replyReader = new JsonReader(new FileReader(f))) {
                                        authnResponse = GsonInstrumentation.fromJson(gson, replyReader, AuthnResponse.class);
                                    }
                                    IonAuthnSessionUtils.setAuthnResponse(this, authnResponse);
                                    ProvisionedTenant tenant = new ProvisionedTenant();
                                    tenant.tenantId = tenantId;
                                    tenant.tenantDisplay = "Mock";
                                    IonAuthnSessionUtils.setTenant(tenant);
                                    // Returning here skips the final warning, which is reached
                                    // only when no reply was stored.
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.w(TAG, "Could not set user from file. No user will be in the session", e);
            return;
        }

        Logger.w(TAG, "Could not set user from file. No user will be in the session");
    }

    private void setNonSSOAuthnState(AuthnState newState) {
        // The field is always updated, but a broadcast is sent only when the value changes and
        // this app is the authenticating application. Null states leave out their extra: a change
        // from null to LOGGED_IN carries only the current-state extra.
        AuthnState lastAuthnState = currentAuthnState;
        currentAuthnState = newState;

        if (currentAuthnState != lastAuthnState) {
            if (isAuthenticatingApplication) {
                Logger.d(TAG, "Login state change from " + lastAuthnState + " to " + currentAuthnState);
                Intent broadcast = new Intent("com.ixravio.ion.security.AuthnState");
                broadcast.putExtra(AUTHN_BROADCAST_VERSION_EXTRA, AUTHN_BROADCAST_VERSION);
                if (lastAuthnState != null) {
                    broadcast.putExtra(AuthnState.PREVIOUS_AUTHN_STATE_EXTRA, lastAuthnState.name());
                }

                if (currentAuthnState != null) {
                    broadcast.putExtra(AuthnState.CURRENT_AUTHN_STATE_EXTRA, currentAuthnState.name());
                }

                broadcast.putExtra("com.ixravio.ion.session.APPLICATION_ID", getPackageName());

                // setPackage limits delivery to this app's own package, and sendImplicitBroadcast
                // also requires receivers to hold the permission.
                broadcast.setPackage(getPackageName());
                sendImplicitBroadcast(broadcast);
            }
        }
    }

    /*
     * Marks the application as being able to perform SSO.
     */
    public static void setSSOPossible() {
        // Before Android R, the marker file is also created. createNewFile returns false if the
        // file already exists, and that case is only logged. The key-value entry below is written
        // on every Android version.
        if (DeviceStorageUtil.isBeforeR()) {
            File ixravioDirectory = SDCardUtil.getIxravioDirectory();
            File sharedFileChecker = new File(ixravioDirectory.getAbsolutePath(), "/.sso_possible");
            Logger.d(TAG, "Looking for SSOPossible file");
            if (!sharedFileChecker.exists()) {
                try {
                    boolean sharedFileCreated = sharedFileChecker.createNewFile();
                    if (!sharedFileCreated) {
                        Logger.i(TAG, "Tried to create an already created file");
                    }
                } catch (IOException e) {
                    Logger.w(TAG, "Could not create the shared file for Chrome Custom Tab");
                }
            }
        }

        DeviceStorageUtil instance = DeviceStorageUtil.getInstance();
        //Indicate SSO was possible.
        instance.setKeyValue("IS_POSSIBLE_KEY", Boolean.TRUE, true);
    }

    /**
     * Disables the SSO feature flag for this application and clears the SSO state,
     * so that the non-SSO authentication is used from now on.
     */
    public void disableSSOFeatureFlag() {
        // Switches the app back to non-SSO. It stops the SSO tracker, clears the cached SSO
        // session answer and the pending flag, and sets the state to null so that the next
        // getAuthnState restores it again. It also stores FALSE for the feature flag and saves the
        // reloaded authentication response with its SSO marker off and its server session id set
        // on the request helper. Setting the manager to null makes getAuthenticationManager choose
        // again.
        Logger.i(TAG, "Disabling SSO");
        SSOAuthnStateTracker.track(false);
        SSOAuthenticationManager.doesSSOSessionExist = null;
        isSSOAuthnStatePending = false;
        currentAuthnState = null;
        ssoFeatureFlagFound = Boolean.FALSE;
        IonAuthnSessionUtils.reloadAuthnResponse(this, false);
        AuthnResponse authnResponse = IonAuthnSessionUtils.getAuthnResponse();
        if (authnResponse != null) {
            IonSecurityRequestHelper.setSessionId(authnResponse.getIonServerSessionId());
            authnResponse.setIsSSOSession(false);
            IonAuthnSessionUtils.setAuthnResponse(IonApplication.getInstance(), authnResponse);
        }
        authenticationManager = null;
    }

    /**
     * Enables the SSO feature flag for this application and marks SSO as possible.
     */
    public void enableSSOFeatureFlag() {
        // Stores TRUE for the feature flag and clears the cached SSO session answer so that
        // isSSOEnabled checks again. It saves the response with its SSO marker on, records SSO as
        // possible, and drops the manager so that the next getAuthenticationManager call picks
        // again.
        ssoFeatureFlagFound = Boolean.TRUE;

        SSOAuthenticationManager.doesSSOSessionExist = null;

        AuthnResponse authnResponse = IonAuthnSessionUtils.getAuthnResponse();
        if (authnResponse != null) {
            authnResponse.setIsSSOSession(true);
            IonAuthnSessionUtils.setAuthnResponse(IonApplication.getInstance(), authnResponse);
        }
        setSSOPossible();
        authenticationManager = null;
    }

    /**
     * Get current AuthenticationManager being used. If one does not exist, will create one
     * based on whether SSO is enabled.
     */
    public AuthenticationManager getAuthenticationManager() {
        // The choice between the SSO and non-SSO manager is made once and kept until some code
        // sets the field back to null.
        if (authenticationManager == null) {
            if (isSSOEnabled()) {
                authenticationManager = new SSOAuthenticationManager(this);
            } else {
                authenticationManager = new IonAuthenticationManager(this);
            }
        }
        return authenticationManager;
    }

    /**
     * Returns the current authentication state. If not already set, the state
     * will be restored using restoreAuthentication. If an authentication
     * is currently underway, an AUTH_PENDING state will be returned.
     *
     * @return the current authentication state or AUTH_PENDING.
     */
    public synchronized AuthnState getAuthnState() {
        // A pending SSO authentication hides the stored state: AUTH_PENDING is returned even when
        // currentAuthnState holds a value.
        if (isSSOAuthnStatePending) {
            return AuthnState.AUTH_PENDING;
        }

        if (currentAuthnState == null) {
            // A null state means not yet known. It is restored once with forcePinIfValid
            // true and then cached.
            currentAuthnState = restoreAuthentication(true, true);
        }
        return currentAuthnState;
    }

    @Override
    public String getBaseUrl() {
        // The custom URL from the debug settings wins. The region URL is used only when no custom
        // URL is set.
        String baseUrl = customBaseUrl;

        if (baseUrl == null) {
            baseUrl = IonSecurityRequestHelper.getRegionUrl();
        }
        return baseUrl;
    }

    /**
     * Gets the custom base url the app is configured to use.
     *
     * @return The custom base url. Returns null if no custom base url has been set.
     */
    public String getCustomBaseUrl() {
        return customBaseUrl;
    }

    @Override
    public IonActivityLifecycleCallbacks getLifecycleCallbacks() {
        return new IonAuthnActivityLifecycleCallbacks(this);
    }

    @Override
    public JsonObject getFrameworkJSCapabilities() {
        // Builds {"capabilities": {...}, "headers": {...}}. When the parent returns an object, its
        // capabilities are reused and the authentication keys are added to that same object.
        // "authentication.lock" is true only when SSO is enabled.
        JsonObject jsCapabilities = super.getFrameworkJSCapabilities();

        JsonObject capAuthnObj = new JsonObject();
        JsonObject capAuthnSubObj = jsCapabilities == null ? new JsonObject() : jsCapabilities;
        capAuthnSubObj.add("authentication", new JsonPrimitive(true));
        capAuthnSubObj.add("authentication.logout", new JsonPrimitive(true));
        capAuthnSubObj.add("authentication.showSecuritySettings", new JsonPrimitive(true));
        capAuthnSubObj.add("authentication.lock", new JsonPrimitive(isSSOEnabled()));

        capAuthnObj.add("capabilities", capAuthnSubObj);

        Map<String, String> commonHeaders = CernRequest.commonHeaders(getApplicationContext());
        JsonObject headers = new JsonObject();
        headers.add("Ixravio-App-Build", new JsonPrimitive(commonHeaders.get("Ixravio-App-Build")));
        headers.add("Ixravio-App-ID", new JsonPrimitive(commonHeaders.get("Ixravio-App-ID")));
        headers.add("Ixravio-App-Name", new JsonPrimitive(commonHeaders.get("Ixravio-App-Name")));
        headers.add("Ixravio-Device-Model", new JsonPrimitive(commonHeaders.get("Ixravio-Device-Model")));
        headers.add("Ixravio-Device-OS", new JsonPrimitive(commonHeaders.get("Ixravio-Device-OS")));
        headers.add("Ixravio-Time-Zone", new JsonPrimitive(commonHeaders.get("Ixravio-Time-Zone")));
        String appVer = commonHeaders.get("Ixravio-App-Version");
        // A missing app version is sent as an empty string rather than left out.
        headers.add("Ixravio-App-Version", new JsonPrimitive(appVer == null ? "" : appVer));

        Map<String, String> securityHeaders = IonSecurityRequestHelper.getSecurityHeaders();
        // Device id, tenant key and user name are added only when the security headers hold them.
        // The client id always has the fixed value "Android-1.0.0".
        if (securityHeaders.get("IXRAVIO-DEVICE-ID") != null) {
            headers.add("IXRAVIO-DEVICE-ID", new JsonPrimitive(securityHeaders.get("IXRAVIO-DEVICE-ID")));
        }
        JsonPrimitive clientVersion = new JsonPrimitive("Android-1.0.0");
        headers.add("IXRAVIO-CLIENT-ID", clientVersion);

        if (securityHeaders.get("Ixravio-Tenant-Key") != null) {
            headers.add("Ixravio-Tenant-Key",
                    new JsonPrimitive(securityHeaders.get("Ixravio-Tenant-Key")));
        }

        if (securityHeaders.get("Ixravio-User-Name") != null) {
            headers.add("Ixravio-User-Name",
                    new JsonPrimitive(securityHeaders.get("Ixravio-User-Name")));
        }

        capAuthnObj.add("headers", headers);

        return capAuthnObj;
    }

    @Override
    public synchronized RequestQueue getQueue() {
        // Built lazily. A mock queue is used only in a debug build running in mock mode. Any code
        // that sets queue to null causes a rebuild here on the next call.
        if (queue == null) {
            if (isDebug && isMockMode()) {
                queue = getMockQueue();
            } else {
                queue = getNonMockQueue();
            }
        }
        return queue;
    }

    public synchronized void invalidateRequestQueue() {
        // Clears the session cookie first, then drops the queue so the next getQueue builds a new
        // one.
        CernVolley.clearSessionCookie(this);
        this.queue = null;
    }

    @Override
    public boolean isMockMode() {
        return DebugModeSettingsActivity.isMockMode(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The state starts as null, so the first getAuthnState restores it from storage.
        currentAuthnState = null;
        // The connection is started only in the main process, never in remote processes.
        if (!ProcessUtil.isRemote(this)) {
            ZenvovoManager.getInstance().startConnection(this);
        }
    }

    @Override
    public void onTerminate() {
        // Uses the same test as setupAuthentication, which skips timeoutStatusReceiver in debug
        // mock mode. The background logout receiver is registered only while the app is in the
        // background, so a failed unregister is caught.
        if (!isDebug || !isMockMode()) {
            unregisterReceiver(timeoutStatusReceiver);
            unregisterReceiver(inactivityReceiver);
            try {
                unregisterReceiver(backgroundLogoutReceiver);
            } catch (IllegalArgumentException e) {
                Logger.i(TAG, "Unregister of the logout background receiver failed.");
            }
        }
        super.onTerminate();
    }

    @Override
    public void reset() {
        super.reset();
        // Certificates are wiped in addition to whatever the parent's reset clears.
        CertUtil.resetAll();
    }

    public void resetSSOState() {
        /**
         Reset the state of the AuthenticationManager and ssoFeatureFlagFound
         so that a new authenticationManager and ssoFeatureFlagFound will be instantiated.
         */
        this.authenticationManager = null;
        this.ssoFeatureFlagFound = null;
    }

    public AuthnState restoreAuthentication(boolean forcePinIfValid, boolean forceReload) {
        // In debug mock mode, the mock user is reloaded and LOGGED_IN is always returned.
        // Otherwise the current authentication manager decides the state.
        if (isDebug && isMockMode()) {
            Logger.d(TAG, "restoreAuthentication: debug and mock mode");
            setMockUser();
            return AuthnState.LOGGED_IN;
        } else {
            return getAuthenticationManager().restoreAuthentication(forcePinIfValid, forceReload);
        }
    }

    public void sendExplicitBroadcast(Intent intent) {
        // Sends one copy per matching receiver. The component of the same Intent is changed before
        // each send, so each delivery is addressed to one receiver only. Since Android O, such
        // explicit broadcasts are how receivers declared in other apps' manifests get delivered.
        // The permission argument also limits delivery to receivers that hold it.
        PackageManager packageManager = getApplicationContext().getPackageManager();
        for (ResolveInfo info : packageManager.queryBroadcastReceivers(intent, 0)) {
            intent.setComponent(new ComponentName(info.activityInfo.packageName,
                    info.activityInfo.name));
            getApplicationContext().sendBroadcast(intent, "com.ixravio.ion.INACTIVITY");
        }
    }

    public void sendImplicitBroadcast(Intent intent) {
        // Only receivers that hold the given permission get this broadcast.
        getApplicationContext().sendBroadcast(intent, "com.ixravio.ion.INACTIVITY");
    }

    public void sendSSOBroadcast(AuthnState lastAuthnState, AuthnState nextAuthnState, User user) {
        // The session id comes from the current authentication response. After a logout, when that
        // response is gone, the id saved for the logout broadcast is used instead.
        ProvisionedTenant tenant = IonAuthnSessionUtils.getTenant();
        AuthnResponse authnResponse = IonAuthnSessionUtils.getAuthnResponse();
        String sessionId = null;
        if (authnResponse != null) {
            sessionId = authnResponse.getSessionId();
        } else { //try to get the logout sessionId
            sessionId = IonAuthnSessionUtils.getLogoutBroadcastSessionID();
        }

        boolean synchCompleted = SSOAuthnStateTracker.hasSynchCompleted();
        // Broadcasts only when the state changes, this is the authenticating app, the SSO sync has
        // completed, and the new state is LOGGED_IN, LOGIN_REQUIRED or PIN_REQUIRED. For example,
        // a change to AUTH_PENDING or REAUTH_REQUIRED sends nothing.
        if (nextAuthnState != lastAuthnState && isAuthenticatingApplication && synchCompleted &&
                (nextAuthnState == AuthnState.LOGGED_IN || nextAuthnState == AuthnState.LOGIN_REQUIRED || nextAuthnState == AuthnState.PIN_REQUIRED)) {
            Logger.d(TAG, "SSO Login state change from " + lastAuthnState + " to " + nextAuthnState);

            if (!ProcessUtil.isRemote(this)) {
                Intent broadcast = new Intent("com.ixravio.ion.security.SSOAuthnState");
                // Extras are added only for states that AuthnState.isSSOAuthnState accepts.
                // Otherwise the broadcast carries only its action.
                if (nextAuthnState != null && AuthnState.isSSOAuthnState(nextAuthnState)) {
                    if (lastAuthnState != null) {
                        broadcast.putExtra(AuthnState.PREVIOUS_AUTHN_STATE_EXTRA, lastAuthnState.name());
                    }
                    broadcast.putExtra(AUTHN_BROADCAST_VERSION_EXTRA, AUTHN_BROADCAST_VERSION);
                    broadcast.putExtra(AuthnState.CURRENT_AUTHN_STATE_EXTRA, nextAuthnState.name());

                    if (user != null) {
                        if (user.getUsername() != null) {
                            broadcast.putExtra(USER_NAME_EXTRA, user.getUsername());
                        }

                        if (user.getGlobalId() != null) {
                            broadcast.putExtra(PRINCIPAL_KEY_EXTRA, user.getGlobalId());
                        }
                    }

                    if (IonAuthnSessionUtils.getTenantId() != null) {
                        broadcast.putExtra(TENANT_ID_EXTRA, IonAuthnSessionUtils.getTenantId());
                    }

                    if (tenant != null) {
                        if (tenant.regionId != null) {
                            broadcast.putExtra(REGION_ID_EXTRA, tenant.regionId);
                        }

                        if (tenant.idsp != null) {
                            broadcast.putExtra(REALM_KEY_EXTRA, tenant.idsp);
                        }
                    }

                    if (sessionId != null) {
                        broadcast.putExtra(SESSION_ID_EXTRA, sessionId);
                    }

                    broadcast.putExtra("com.ixravio.ion.session.APPLICATION_ID", getPackageName());
                }

                // The same content goes out twice: once under the base action to permission
                // holders, and once as a copy under the "X" action, addressed explicitly to each
                // receiver the package manager resolves.
                sendImplicitBroadcast(broadcast);
                // Send the broadcast with the extended action explicitly to each registered receiver
                Intent extendedBroadcast = new Intent(broadcast);
                extendedBroadcast.setAction("com.ixravio.ion.security.SSOAuthnStateX");
                sendExplicitBroadcast(extendedBroadcast);
            }
        }
    }

    /**
     * Sets the internal authentication state and broadcasts the
     * authentication state change to the system.
     *
     * @param newState the new authentication state.
     */
    public void setAuthnState(AuthnState newState) {

        Logger.d(TAG, "setAuthnState - nextState = " + newState);

        // Confirm non intermittent state to broadcast
        User logoutUser = IonAuthnSessionUtils.getUser();
        // A LOGGED_IN with no stored user is dropped entirely. Neither the field nor any broadcast
        // is changed, so the previous state remains.
        if (logoutUser == null && newState == AuthnState.LOGGED_IN) {
            Logger.e(TAG, "Not broadcasting LOGGED_IN because user is null - authnResponse is " + IonAuthnSessionUtils.getAuthnResponse() + " and current state is " + currentAuthnState);
            return;
        }

        // Non-SSO apps store the state and broadcast it. With SSO, AUTH_PENDING only raises the
        // pending flag. Any other state clears that flag, stores the state and sends the SSO
        // broadcast with the stored user.
        if (!isSSOEnabled()) {
            setNonSSOAuthnState(newState);
        } else {
            if (newState == AuthnState.AUTH_PENDING) {
                isSSOAuthnStatePending = true;
            } else {
                isSSOAuthnStatePending = false;
                AuthnState lastAuthnState = currentAuthnState;
                currentAuthnState = newState;
                sendSSOBroadcast(lastAuthnState, currentAuthnState, logoutUser);
            }
        }
    }

    public void setRecordsDirectory(String recordsDirectory) {
        // Drops the queue so that the next mock queue reads from the new folder, and rebuilds the
        // mock user from it.
        this.recordsDirectory = recordsDirectory;
        queue = null;
        setMockUser();
    }

    @Override
    public void setupAuthentication() {
        // Turns the checkpoint and error-reporting service components on or off according to the
        // debug settings. DONT_KILL_APP keeps the running process alive while the change is
        // applied.
        PackageManager pm = getPackageManager();
        int checkpointsState = DebugModeSettingsActivity.isCheckpointsEnabled(this)
                ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        ComponentName name = new ComponentName(getPackageName(),
                "com.ixravio.ion.operations.IonAuthnCheckpointService");
        pm.setComponentEnabledSetting(name, checkpointsState, PackageManager.DONT_KILL_APP);

        int errorReportingState = DebugModeSettingsActivity.isErrorReportingEnabled(this) ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        ComponentName reportingComponentName = new ComponentName(getPackageName(),
                "com.ixravio.ion.operations.IonAuthnReportingService");
        pm.setComponentEnabledSetting(reportingComponentName, errorReportingState, PackageManager.DONT_KILL_APP);

        reporter.log = new IonAuthnRemoteErrorLog();

        // Provisioning changes and the background/foreground receiver are handled only in the main
        // process.
        if (!ProcessUtil.isRemote(this)) {
            registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    // ignoreProvisionBroadcast skips exactly one broadcast: the flag is read and
                    // then cleared, so the next provisioning change is handled.
                    if (ProvisionedTenantStore.ignoreProvisionBroadcast) {
                        ProvisionedTenantStore.ignoreProvisionBroadcast = false;
                    } else {
                        final String expectedRegion = intent.getStringExtra("REGION_EXTRA");
                        // A missing environment extra defaults to true.
                        final boolean prod = intent.getBooleanExtra("ENVIRONMENT_EXTRA", true);

                        DeviceStorageUtil deviceStorageUtil = DeviceStorageUtil.getInstance();
                        DeviceStorageUtil.DeviceStorageListener listener =
                                new DeviceStorageUtil.DeviceStorageListener() {
                                    @Override
                                    public void alreadyInProgress() {
                                        Logger.i(TAG, "Region retrieval of data map already in progress");
                                    }

                                    @Override
                                    public void onComplete(final boolean successful) {
                                        // When regional device data has finished loading, the main
                                        // activity is launched if the app is in the foreground and
                                        // not in a logged-in state. The successful flag is not
                                        // read.
                                        if (appInForeground.get()) {
                                            if (currentAuthnState != AuthnState.LOGGED_IN &&
                                                    currentAuthnState != AuthnState.PIN_REQUIRED &&
                                                    currentAuthnState != AuthnState.REAUTH_REQUIRED) {
                                                Logger.d(TAG, "Launching main activity from device information retrieval completion");
                                                IonAuthnHelper.launchMainActivity(IonAuthnApplication.getInstance().getApplicationContext());
                                            }
                                        }
                                    }
                                };
                        deviceStorageUtil.retrieveRegionalDeviceStorageFromService(listener, prod, expectedRegion);
                    }
                }
            }, new IntentFilter(ProvisionedTenantStore.PROVISIONS_CHANGED_ACTION));

            LocalBroadcastManager.getInstance(this).registerReceiver(appStateChangeReceiver, new IntentFilter(
                    "com.ixravio.ion.security.action.APP_IN_BACKGROUND"));
        }

        // Debug builds only: the shortcut, the custom base URL, adb logging and the recording
        // folder. Mock mode also loads the mock user and reloads it after every logout broadcast.
        if (isDebug) {
            createShortcut();
            customBaseUrl = DebugModeSettingsActivity.getConfiguredBaseUrl(this);
            DebugModeSettingsActivity.configureLogADB(this);
            recordsDirectory = getConfiguredRecordingDirectory();
            if (isMockMode()) {
                setMockUser();
                registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(final Context context, final Intent intent) {
                        if (AuthnState.isLogout(intent)) {
                            IonAuthnApplication.this.setMockUser();
                        }
                    }
                }, new IntentFilter("com.ixravio.ion.security.AuthnState"));
            }
        }

        // In debug mock mode, timeout broadcasts are not listened for. The inactivity receiver is
        // registered in every mode.
        if (!isDebug || !isMockMode()) {
            registerReceiver(timeoutStatusReceiver, TimeoutTracker.createTimeoutFilter());
        }
        registerReceiver(inactivityReceiver, new IntentFilter("com.ixravio.ion.session.USER_ACTIVITY"));
    }

    public void startReauthentication(IonActivity activity, String message) {
        // Calls the activity's onActivityResult directly with request code 203, RESULT_OK and no
        // data. The activity must be an IonAuthnActivity, or the cast throws ClassCastException.
        IonAuthnActivity authnActivity = (IonAuthnActivity) activity;
        authnActivity.onActivityResult(203, Activity.RESULT_OK, null);
    }

    /**
     * Callback for handling response from session check
     */
    public static class IonSessionCheckHandler implements SessionCheckHandler {

        /**
         * Handed to IonSessionHelper.checkSession from timeoutStatusReceiver when a PIN becomes
         * required. It works on whatever activity is current when the check completes.
         */
        private final IonAuthnApplication ionApplication;

        /**
         * The constructor is private, so only code in this class creates these handlers.
         */
        private IonSessionCheckHandler(IonAuthnApplication ionApplication) {
            this.ionApplication = ionApplication;
        }

        @Override
        public boolean onFailure() {
            // On failure, only the progress dialog is hidden, and the method returns false.
            Activity current = ionApplication.getCurrentActivity();
            if (current instanceof IonActivity) {
                if ((((IonActivity) current).getDialogs() != null)) {
                    ((IonActivity) current).getDialogs().hideProgressDialog();
                }
            }
            return false;
        }

        @Override
        public void onSuccess(final Status status) {
            // Sync completed for SSO
            SSOAuthnStateTracker.synchCompleted();

            Activity current = ionApplication.getCurrentActivity();
            if (current instanceof IonActivity) {
                if ((((IonActivity) current).getDialogs() != null)) {
                    // Hide progress dialog
                    ((IonActivity) current).getDialogs().hideProgressDialog();
                }

                //unlock
                ionApplication.getAuthenticationManager().startUnlock((IonActivity) current);
            }
        }
    }

}
