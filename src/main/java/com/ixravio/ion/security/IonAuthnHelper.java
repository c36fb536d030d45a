/*
 * Static helpers for the authentication flow. Two CallableChain registries hold the pre-login and
 * pre-logout hooks, both with a 90-second timeout. The helpers launch or restart activities in a
 * fresh task and check whether an emergency unlock bypass receiver exists in this app. setLoggedIn
 * sends login state to the SSO tracker or the timeout tracker.
 */
package com.ixravio.ion.security;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.util.CallableChain;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Callable;

/**
 * Static helper class containing commonly needed functionality form auth library.
 */
public final class IonAuthnHelper {

    private static final String TAG = IonAuthnHelper.class.getSimpleName();

    /**
     * 90 seconds in milliseconds, used by both hook chains.
     */
    private static final int AUTHN_HOOK_TIMEOUT = 90 * 1000;

    private static final CallableChain PRE_LOGIN_HOOKS = new CallableChain(AUTHN_HOOK_TIMEOUT);

    private static final CallableChain PRE_LOGOUT_HOOKS = new CallableChain(AUTHN_HOOK_TIMEOUT);

    public static boolean attemptAutoLogin = true;

    private IonAuthnHelper() {
        // Do not instantiate
    }

    public static Intent createUnlockEmergencyBypassIntent(Context context) {
        // setPackage limits the intent to this app's own package, so only receivers inside the app
        // can match it.
        Intent intent = new Intent("com.ixravio.ion.security.UNLOCK_BYPASS_ACTION");
        intent.setPackage(context.getPackageName());
        return intent;
    }

    @Deprecated
    public static void evaluateAuthentication(IonAuthnApplication app) {
        // Restores authentication with arguments false and true, then stores the resulting state
        // on the app.
        AuthnState state = app.restoreAuthentication(false, true);
        app.setAuthnState(state);
    }

    public static ListenableFuture<Boolean> executePreLoginHooks() {
        return PRE_LOGIN_HOOKS.executeChain();
    }

    public static ListenableFuture<Boolean> executePreLogoutHooks() {
        // Logout hooks use the propagating variant of the chain, while login hooks use
        // executeChain.
        return PRE_LOGOUT_HOOKS.executePropagatingChain();
    }

    public static boolean isUnlockEmergencyBypassEnabled(Context context) {
        Intent intent = createUnlockEmergencyBypassIntent(context);
        // Enabled when at least one receiver in this package handles the bypass action.
        return !context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty();
    }

    public static void launchMainActivity(Context context) {
        launchMainActivity(context, false);
    }

    public static void registerPreLoginHook(Callable<Boolean> preLoginHook) {
        PRE_LOGIN_HOOKS.add(preLoginHook);
    }

    public static void registerPreLogoutHook(Callable<Boolean> preLogoutHook) {
        PRE_LOGOUT_HOOKS.add(preLogoutHook);
    }

    public static void restartLaunchedActivity(Context context, IonActivity targetActivity) {
        Logger.d(TAG, "restartLaunchedActivity");
        // Reuses the target's last intent when both the target and its intent exist; otherwise
        // falls back to the main launch activity.
        if (targetActivity != null) {
            Intent lastIntent = targetActivity.getIntent();
            if (lastIntent != null) {
                // CLEAR_TASK together with NEW_TASK clears the existing task, so the relaunched
                // activity becomes the only one in it.
                lastIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(lastIntent);
            } else {
                launchMainActivity(context);
            }
        } else {
            launchMainActivity(context);
        }
    }

    /**
     * Set whether or not we're logged into the application
     */
    public static boolean setLoggedIn(boolean isLoggedIn) {
        Logger.d(TAG, "setLoggedIn");
        // Returns whatever the chosen tracker returns: SSOAuthnStateTracker when SSO is enabled,
        // otherwise TimeoutTracker.
        return IonAuthnApplication.isSSOEnabled() ? SSOAuthnStateTracker.onUserLogin(isLoggedIn)
                : TimeoutTracker.onUserLogin(isLoggedIn);
    }

    public static void startGettingStarted(IonActivity ionActivity) {
        Intent intent = new Intent(ionActivity, GettingStartedActivity.class);
        // Request code 12; the result comes back to ionActivity's onActivityResult.
        ionActivity.startActivityForResult(intent, 12);
    }

    public static void startSSOSessionEndedActivity(Context c, ProvisionedTenant lastLoginTenant, boolean userInitiatedLogout) {
        final Context context;
        // A null context falls back to the application context, which the NEW_TASK flag allows to
        // start an activity.
        if (c == null) {
            Logger.e(TAG, "context is null");
            context = IonApplication.getInstance().getApplicationContext();
        } else {
            context = c;
        }
        Logger.d(TAG, "startSSOSessionEndedActivity");
        Intent intent = new Intent(context, SSOSessionEndActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("USER_INITIATED_EXTRA", userInitiatedLogout);
        // The last tenant's display name is added only when both the tenant and its display name
        // are non-null.
        if (lastLoginTenant != null) {
            String tenantDisplay = lastLoginTenant.tenantDisplay;
            if (tenantDisplay != null) {
                intent.putExtra("LAST_TENANT_EXTRA", tenantDisplay);
            }
        }
        context.startActivity(intent);
    }

    public static void unRegisterPreLoginHook(Callable<Boolean> preLoginHook) {
        PRE_LOGIN_HOOKS.remove(preLoginHook);
    }

    public static void unRegisterPreLogoutHook(Callable<Boolean> preLogoutHook) {
        PRE_LOGOUT_HOOKS.remove(preLogoutHook);
    }

    public static void launchMainActivity(Context context, boolean showPinWizard) {
        // A null context does nothing.
        if (context != null) {
            PackageManager packageManager = context.getPackageManager();
            Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
            // getLaunchIntentForPackage returns null when the package has no launcher activity;
            // the fallback then opens the home screen.
            if (intent == null) {
                intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            if (showPinWizard) {
                intent.putExtra(IonAuthnActivity.SHOW_PIN_WIZARD_EXTRA, true);
            }
            context.startActivity(intent);
        }
    }

}
