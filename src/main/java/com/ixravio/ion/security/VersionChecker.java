package com.ixravio.ion.security;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import app.security.listeners.VersionCheckErrorListener;

import com.android.volley.Request;
import com.android.volley.Response;
import com.ixravio.ion.apiclient.versioning.VersioningResponse;
import com.ixravio.ion.app.AppUtils;
import com.ixravio.ion.app.BuildSettings;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.IonAuthnCheckpointLogger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.request.CernJsonRequest;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.util.PreferenceHelper;
import com.ixravio.ion.util.PreferenceHelperImpl;

/**
 * A simple class to only handle app version checks.
 */
public final class VersionChecker {
    /**
     * Log tag.
     */
    private static final String TAG = VersionChecker.class.getSimpleName();

    /**
     * A default value to supply to dialog.onClick.
     */
    public static final int DEFAULT_VALUE = 0;

    /**
     * Cache stored preferences like the last version check.
     */
    private static PreferenceHelper preferenceHelper;

    /** default uri for the app update when the update url cannot be opened */
    private static final Uri fallbackUpdateUrl;

    static {
        // This runs at class initialization and needs IonApplication to already have an instance.
        // The throw makes the first use of VersionChecker fail with ExceptionInInitializerError,
        // and later uses fail as well.
        String fallback = new BuildSettings(IonApplication.getInstance()).getValue("fallbackUpdateUrl");
        if (fallback == null) {
            throw new IllegalArgumentException("fallbackUpdateUrl must be configured in assets/buildsettings.json");
        }
        fallbackUpdateUrl = Uri.parse(fallback);
    }

    /**
     * Class should not be instantiated.
     */
    private VersionChecker() {

    }

    /**
     * Retries the version check.
     * @param ionActivity The {@link IonActivity} that will host the dialog
     * @param onClick The onClick listener used to proceed in the application should it be acceptable to show the application with an expired or
     *            unsupported version.
     * @param dialog The dialog that triggered the retry, may be null.
     * @param which The selected option.
     */
    public static void retryVersionCheck(final IonActivity ionActivity, final DialogInterface.OnClickListener onClick, final DialogInterface dialog, final int which) {
        Logger.d(TAG, "retrying version check...");

        // Perform version check before anything else
        checkVersion(ionActivity, onClick);
    }

    /**
     * Performs the version check.
     * @param ionActivity The {@link IonActivity} that will host the dialog
     * @param onClick The onClick listener used to proceed in the application should it be acceptable to show the application with an expired or
     *            unsupported version.
     */
    public static void checkVersion(final IonActivity ionActivity, final DialogInterface.OnClickListener onClick) {
        Logger.d(TAG, "checkVersion");

        // This call also fills preferenceHelper, which the success listener and laterListener use
        // directly, so one of checkVersion or setPreferences must run before either of them fires.
        if (getPreferences(ionActivity).isLastVersionCheckWithin24Hours()) {
            Logger.d(TAG, "already checked version recently, continuing without check");
            // checked version recently, move on without check
            onClick.onClick(null, DEFAULT_VALUE);
            return;
        }

        final Response.Listener<CernResponse<VersioningResponse>> listener = response -> {

            Logger.d(TAG, "version response: " + (response == null ? null : response.data));

            // A null response or null data counts as a pass; only an explicit "not latest" shows
            // the dialog.
            if (response != null && response.data != null && !response.data.isLatestVersion()) {
                VersionChecker.showUpdateRequiredDialog(ionActivity, ionActivity, false, response.data, onClick);
            } else {
                Logger.d(TAG, "version check passed, continuing");
                if (ionActivity.getDialogs() != null) {
                    ionActivity.getDialogs().cleanup();
                }
                // The check time is saved only on a pass, so an outdated version is checked again
                // on the next call unless the user picks "later".
                preferenceHelper.setLastVersionCheck();

                if (onClick != null) {
                    onClick.onClick(null, DEFAULT_VALUE);
                }

            }
        };

        VersionCheckErrorListener errorListener = new VersionCheckErrorListener(ionActivity, onClick);

        Logger.d(TAG, "performing version check");
        ionActivity.getDialogs().showProgressDialog();
        // When there is no tenant, no listener is called; the main activity is launched instead.
        if (!getVersionInfo(listener, errorListener)) {
            IonAuthnHelper.launchMainActivity(IonApplication.getInstance().getBaseContext());
        }
    }

    /**
     * Fetch {@link PreferenceHelper} object and assign it to the {@link #preferenceHelper} class variable.
     *
     * @param context
     *            context object.
     *
     * @return {@link PreferenceHelper}
     */
    private static synchronized PreferenceHelper getPreferences(Context context) {
        // Created once, lazily; setPreferences can replace it at any time.
        if (preferenceHelper == null) {
            preferenceHelper = new PreferenceHelperImpl(context);
        }
        return preferenceHelper;
    }

    /**
     * Gets the version information from the server and uses the provided callbacks according to the success or failure of the
     * request.
     * @param listener the Response.Listener for handling success
     * @param errorListener the Response.ErrorListener for handing errors
     * @return false if version info was not requested because no tenant is provisioned
     */
    public static Boolean getVersionInfo(Response.Listener<CernResponse<VersioningResponse>> listener, Response.ErrorListener errorListener) {
        IonApplication application = IonApplication.getInstance();
        String appVersion = AppUtils.getAppVersionString(application.getApplicationContext());
        ProvisionedTenant tenant = IonAuthnSessionUtils.getTenantInfo();

        if (tenant == null) {
            Logger.d(TAG, "ProvisionedTenant was null, could not get version");
            return false;
        }

        String url = IonSecurityRequestHelper.getRegionUrl(tenant.prod, tenant.regionId);

        String uriTemplate = "%s/application/versions/%s";

        // Example: region URL R and version 1.2.3 give "R/application/versions/1.2.3".
        String requestUrl = String.format(uriTemplate, url, appVersion);
        CernJsonRequest<VersioningResponse> versionRequest = new CernJsonRequest<>(Request.Method.GET, requestUrl, listener, errorListener, null, VersioningResponse.class, application.getApplicationContext());

        Logger.d(TAG, "getVersionInfo calling GET on " + requestUrl);

        // Caching is off, so each check that is not skipped by the 24-hour rule reaches the
        // server.
        versionRequest.setShouldCache(false);

        application.getQueue().add(versionRequest);

        return true;
    }

    /**
     * Sets preferences depending on the parameter passed in; {@link PreferenceHelper}.
     *
     * @param preferenceHelper
     *            {@link PreferenceHelper}
     */
    public static void setPreferences(PreferenceHelper preferenceHelper) {
        VersionChecker.preferenceHelper = preferenceHelper;
    }

    /**
     * displays a dialog notifying the user that the client is out of date and must be upgraded
     * @param context
     *            - {@link IonActivity} to show dialog in
     * @param upgradeActivity - {@link IonActivity} to finish once user clicks upgrade
     * @param didSaveData - whether to show the unsaved-data variant of the message
     * @param versioningResponse - version response data.
     * @param onClick
     *            - {@link DialogInterface.OnClickListener} for the "later" button
     * @return the {@link AlertDialog} that is being displayed to the user.
     */
    public static AlertDialog showUpdateRequiredDialog(final IonActivity context, final IonActivity upgradeActivity, final boolean didSaveData, final VersioningResponse versioningResponse, DialogInterface.OnClickListener onClick) {
        Logger.d(TAG, "showUpdateRequiredDialog");
        String title = context.getString(R.string.version_expired_title);
        String neutralButtonLabel = null;
        String body;

        // A positive day count means the version is still supported, so a "later" label is
        // offered. Zero, a negative count or a null response leave the label null.
        if (versioningResponse != null && versioningResponse.getDaysTillExpired() > 0) {
            neutralButtonLabel = context.getString(R.string.version_later_button_label);
            if (didSaveData) {
                // The day count both selects the plural form and fills the format argument; for
                // example, 3 gives the plural text with 3 inserted.
                body = context.getResources().getQuantityString(R.plurals.version_expiring_body_unsaved, versioningResponse.getDaysTillExpired(), versioningResponse.getDaysTillExpired());
            } else {
                body = context.getResources().getQuantityString(R.plurals.version_expiring_body, versioningResponse.getDaysTillExpired(), versioningResponse.getDaysTillExpired());
            }
            IonAuthnCheckpointLogger.logEvent(context, "APP_VERSION_SUPPORTED_ALERT_DISPLAYED");
        } else {
            if (didSaveData) {
                body = context.getString(R.string.version_expired_body_unsaved);
            } else {
                body = context.getString(R.string.version_expired_body);
            }
            IonAuthnCheckpointLogger.logEvent(context, "APP_VERSION_EXPIRED_ALERT_DISPLAYED");
        }

        final String upgradeLabel = context.getString(R.string.version_update_button_label);

        DialogInterface.OnClickListener upgradeListener = (dialog, which) -> {
            // Starts from the fallback URL, so the fallback is used whenever the response has no
            // update URL.
            Intent launchIntent = new Intent(Intent.ACTION_VIEW, fallbackUpdateUrl);

            if (versioningResponse != null && versioningResponse.getUpdateUrl() != null) {
                PackageManager packageManager = context.getPackageManager();
                launchIntent.setData(Uri.parse(versioningResponse.getUpdateUrl()));
                // If no activity can open the update URL, the fallback is used instead.
                if (packageManager.queryIntentActivities(launchIntent, 0).isEmpty()) {
                    // no activity handles the update url; default to the fallback download site
                    launchIntent.setData(fallbackUpdateUrl);
                }
            }
            IonAuthnCheckpointLogger.logEvent(context, "APP_VERSION_SUPPORTED_UPDATE_NOW");
            upgradeActivity.startActivity(launchIntent);
            // The upgrade activity finishes after starting the viewer.
            upgradeActivity.finish();
        };

        DialogInterface.OnClickListener laterListener = (dialog, which) -> {
            // Choosing "later" also saves the check time, so the next 24 hours of checks are
            // skipped.
            preferenceHelper.setLastVersionCheck();
            if (onClick != null) {
                IonAuthnCheckpointLogger.logEvent(context, "APP_VERSION_SUPPORTED_UPDATE_LATER");
                onClick.onClick(dialog, which);
            }
        };

        return context.getDialogs().showError(title, body, neutralButtonLabel, laterListener, upgradeLabel, upgradeListener, null, null);
    }
}
