package com.ixravio.ion.security.authentication;

import android.content.Intent;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.request.CernJsonRequest;
import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.SSOLoginManager;
import com.ixravio.ion.security.SSOLogoutActivity;
import com.ixravio.ion.session.AuthnResponse;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.google.common.base.Charsets;
import com.google.gson.JsonObject;

import java.lang.ref.WeakReference;

/**
 * Manager for making authorized calls to the authz service.
 */
public class SSOAuthzManager {

    private static final String TAG = "SSOAuthzManager";

    /**
     * This is static and shared by every caller. It is set at the start of each logout and cleared
     * only through finishLoggingOut.
     */
    private static boolean isLoggingOut = false;

    public static final String AUTHZ_USER_ACTIVITY_URL = "/session-api/v2/activity";
    public static final String AUTHZ_LOGOUT_URL = "/session-api/v2/slo";

    private static final String CSRF_PROPERTY = "csrf_token";
    private static final String SESSION_ID_PROPERTY = "session_id";
    private static final String ELAPSED_PROPERTY = "elapsed_time";

    public static SSOAuthzManager authzManager;

    /**
     * Factory returning the shared SSOAuthzManager instance.
     */
    public static final class Factory {
        public static SSOAuthzManager get() {
            return getAuthzManager();
        }
    }

    /**
     * Getter for static SSOAuthzManager instance.
     *
     * @return - The SSOAuthzManager instance.
     */
    public static SSOAuthzManager getAuthzManager() {
        // The instance is created lazily on first access; the public field can also be assigned
        // directly.
        if (authzManager == null) {
            authzManager = new SSOAuthzManager();
        }
        return authzManager;
    }

    /**
     * This method is used to mark that the logout flows are done, to allow retry.
     */
    public static void finishLoggingOut() {
        isLoggingOut = false;
    }

    /**
     * Tells whether the user is being logged out.
     *
     * @return - True if the user is being logged out. False otherwise.
     */
    public static boolean isLoggingOut() {
        return isLoggingOut;
    }

    /**
     * Logs out the current user
     */
    public void logout(IonActivity activity, boolean forceLogout) {
        // forceLogout is passed in the removeTenant position, so true removes the tenant from the
        // provisioned store after a completed server logout.
        logout(activity, forceLogout, true);
    }

    /**
     * Logout the current user, optionally removing tenant from provisioned tenant store.
     *
     * @param removeTenant - True to remove tenant from provisioned tenants store. Otherwise false to keep tenant stored.
     * @param logoutClient - True if client logout should occur. False otherwise.
     */
    public void logout(final IonActivity activity, final boolean removeTenant, final boolean logoutClient) {
        // The flag is set before any check, so it is also raised on the force-logout path and when
        // no tenant exists.
        isLoggingOut = true;

        final AuthnResponse authnResponse = IonAuthnSessionUtils.getAuthnResponse();
        //Check to see if the response AND authzURI AND sessionID are valid before attempting to hit the authz end-point.
        if (authnResponse != null && authnResponse.getAuthzURI() != null && authnResponse.getSessionId() != null) {
            String token = authnResponse.getSessionId();
            String authzURI = authnResponse.getAuthzURI();
            // Scheme and authority come from the authz URI; any path it carries is replaced by the
            // logout path.
            String url = Uri.parse(authzURI).buildUpon().encodedPath(AUTHZ_LOGOUT_URL).build().toString();

            JsonObject logoutJSON = new JsonObject();
            logoutJSON.addProperty(SESSION_ID_PROPERTY, token);

            IonApplication ionApplication = IonApplication.getInstance();

            CernRequest<JsonObject> request = new CernJsonRequest<JsonObject>(Request.Method.POST, url, new LogoutResponseListener(activity, removeTenant, logoutClient), logoutJSON.toString().getBytes(Charsets.UTF_8), JsonObject.class, ionApplication) {
                @Override
                public String getBodyContentType() {
                    return "application/json";
                }
            };

            request.getHeaders().put("Accept", "*/*"); // Authz service doesn't send back what content type it accepts.
            ionApplication.getQueue().add(request);
        } else {

            // Without session data, logout falls back to a forced logout against the tenant's
            // region URL. With no tenant, only the flag changes.
            ProvisionedTenant tenant = IonAuthnSessionUtils.getTenant();
            if (tenant != null) {
                String regionUrl = IonSecurityRequestHelper.getRegionUrl(tenant.prod, tenant.regionId);
                SSOLoginManager.startForceLogout(activity, regionUrl);
            }
        }

    }

    /**
     * Logs out the current user
     */
    public void logout(IonActivity activity) {
        logout(activity, false, true);
    }

    /**
     * Helper class to help handle the Logout flow.
     */
    public static class LogoutResponseListener extends CernResponseListenerImpl<CernResponse<JsonObject>> {

        /**
         * A weak reference keeps the pending request from holding the activity alive. get() may
         * return null once the activity is gone.
         */
        public final WeakReference<IonActivity> weakIonActivity;
        public final boolean removeTenant;
        public final boolean logoutClient;

        /**
         * Constructor for the LogoutResponseListener.
         *
         * @param activity the activity wrapped by this weak reference.
         */
        public LogoutResponseListener(IonActivity activity, boolean removeTenant, boolean logoutClient) {
            weakIonActivity = new WeakReference<IonActivity>(activity);
            this.removeTenant = removeTenant;
            this.logoutClient = logoutClient;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            //  If there was an error with the logout call, We will at least want to logout the user's client.
            Logger.w(TAG, "onErrorResponse() of SSOAuthzManager:logout");
            IonActivity ionActivity = this.weakIonActivity.get();
            // On error the client is logged out anyway, and the tenant is never removed,
            // regardless of removeTenant.
            IonAuthnApplication.getInstance().getAuthenticationManager().logoutClientOnly(ionActivity);
        }

        @Override
        public void onResponse(CernResponse<JsonObject> response) {
            Logger.d(TAG, "onResponse() of SSOAuthzManager:logout");
            // Get a weak reference to the IonActivity
            IonActivity ionActivity = this.weakIonActivity.get();

            JsonObject data = response.data;
            // "browser_required" hands logout to SSOLogoutActivity with the returned URL. In that
            // branch removeTenant and logoutClient are not applied here.
            final String result = data.get("result").getAsString();

            // Check to see if the server client needs to be logged out
            if ("browser_required".equals(result)) {
                // The server needs to be logged out via a webview
                String logoutUrl = data.get("logout_url").getAsString();
                // If the activity has been collected, the logout page is not opened and no client
                // logout happens in this branch.
                if (logoutUrl != null && ionActivity != null) {
                    Intent intent = new Intent(ionActivity, SSOLogoutActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra(SSOLogoutActivity.LOGOUT_EXTRA, logoutUrl);
                    intent.putExtra(SSOLogoutActivity.LOGOUT_EXTRA_CLIENT, true);
                    ionActivity.startActivityForResult(intent, 0);
                }
            } else {
                // Any result other than "browser_required" is treated as a completed server
                // logout.
                if (removeTenant) {
                    //Remove this tenant from ion provisioned tenants.
                    ProvisionedTenantStore.remove(IonAuthnSessionUtils.getTenant());
                }
                if (logoutClient) {
                    //the server client should have been logged out, log out the client now
                    IonAuthnApplication.getInstance().getAuthenticationManager().logoutClientOnly(ionActivity);
                }
            }
        }
    }

    /**
     * Reports elapsed activity time to the authz service. Nothing is sent when there is no session
     * or authz URI; session id and CSRF token go out as they are, even when null.
     */
    public void sendUserActivity(long elapsedTime) {

        AuthnResponse authnResponse = IonAuthnSessionUtils.getAuthnResponse();

        if (authnResponse != null && authnResponse.getAuthzURI() != null) {

            String authzURI = authnResponse.getAuthzURI();
            String url = Uri.parse(authzURI).buildUpon().encodedPath(AUTHZ_USER_ACTIVITY_URL).build().toString();

            JsonObject userActivityBody = new JsonObject();
            userActivityBody.addProperty(SESSION_ID_PROPERTY, authnResponse.getSessionId());
            userActivityBody.addProperty(CSRF_PROPERTY, authnResponse.getCsrfToken());
            userActivityBody.addProperty(ELAPSED_PROPERTY, elapsedTime);


            IonApplication ionApplication = IonApplication.getInstance();

            // Create the request
            CernRequest<JsonObject> request = new CernJsonRequest<JsonObject>(Request.Method.POST, url,
                new CernResponseListenerImpl<CernResponse<JsonObject>>() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failure is only logged, and the stored unlock mode keeps its previous
                        // value.
                        Logger.w(TAG, "onErrorResponse() of sendUserActivity");
                    }

                    @Override
                    public void onResponse(CernResponse<JsonObject> response) {
                        Logger.d(TAG, "onResponse() of sendUserActivity");

                        JsonObject responseBody = response.data;
                        if (responseBody != null) {
                            String shouldShowUnlockMode = null;
                            // setShouldShowUnlockMode runs for every non-null body. A body without
                            // these fields therefore resets the mode to null and the duration to
                            // 31 seconds.
                            Integer allowedDurationSeconds = 31; //Default to 31 seconds.

                            if (responseBody.has("unlock_by_secret")) {
                                shouldShowUnlockMode = responseBody.get("unlock_by_secret").getAsString();
                            }
                            if (responseBody.has("unlock_by_secret_allowed_duration_seconds")) {
                                allowedDurationSeconds = responseBody.get("unlock_by_secret_allowed_duration_seconds").getAsInt();
                            }

                            IonAuthnSessionUtils.setShouldShowUnlockMode(shouldShowUnlockMode, allowedDurationSeconds);
                        }
                    }
                },
                userActivityBody.toString()
                    .getBytes(Charsets.UTF_8), JsonObject.class, ionApplication) {

                @Override
                public String getBodyContentType() {
                    return "application/json";
                }
            };

            request.getHeaders().put("Accept", "*/*"); // Authz service doesn't send back what content type it accepts.
            ionApplication.getQueue().add(request);
        }
    }

}
