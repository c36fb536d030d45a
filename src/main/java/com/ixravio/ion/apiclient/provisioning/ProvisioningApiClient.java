/*
 * Builds and queues Volley requests for device provisioning: claiming an access code, finding the
 * region it belongs to, fetching tenant credentials for it, and deleting the device authorization.
 * Region-specific URLs come from an environment flag and a region code, while region discovery
 * uses the default base URL. Each request is queued through the given request context with caching
 * off. Custom request subclasses intercept errors: a 410 or 422 on provisioning calls and any
 * failure of deprovisioning, which first deletes the session and clears cookies. Error bodies can
 * be parsed into the first reported provisioning error.
 */
package com.ixravio.ion.apiclient.provisioning;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import com.android.volley.toolbox.HttpHeaderParser;

import app.dialog.provisioning.DismissClickListener;
import app.dialog.provisioning.ResultOnLoginClickListener;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.ixravio.ion.gson.IonModel;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.request.CernJsonRequest;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.request.CookieUtil;
import com.ixravio.ion.request.security.IonJsonRequest;
import com.ixravio.ion.request.security.IonRequestContext;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.R;
import com.ixravio.ion.security.SSOLoginManager;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.IonSessionUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@Instrumented
public class ProvisioningApiClient {
    /**
     * Also used as the log tag by the nested request classes.
     */
    private static final String TAG = ProvisioningApiClient.class.getSimpleName();

    private ProvisioningApiClient() {
        // Prevent instantiation
    }

    /**
     * Claims the Access Code.
     * <p/>
     *
     * @param accessCode         the Access Code.
     * @param listener           the IonRequest response listener
     * @param ionRequestContext  an IonRequestContext.
     * @param prodEnv            whether the production environment is used.
     * @param deviceRegionCode   Device Region Code
     * @return the IonCernJsonRequest
     */
    public static IonJsonRequest<ClaimAccessCodeResponse> claimAccessCode(final String accessCode,
                                                                                 final CernResponseListener<CernResponse<ClaimAccessCodeResponse>> listener,
                                                                                 final IonRequestContext ionRequestContext,
                                                                                 boolean prodEnv,
                                                                                 final String deviceRegionCode) {
        // The access code is appended as an encoded path segment right after access_codes, which
        // is where the 422 handler reads it back from. The POST sends an empty byte array rather
        // than no body.
        final String url = Uri.parse(IonSecurityRequestHelper.getRegionUrl(prodEnv, deviceRegionCode)).buildUpon().encodedPath("/devices/claim/access_codes").appendPath(accessCode).build().toString();
        final ProvisioningJsonRequest<ClaimAccessCodeResponse> jsonRequest = new ProvisioningJsonRequest<>("Claim access Code", Request.Method.POST, url, listener, new byte[0], ClaimAccessCodeResponse.class, ionRequestContext.getIonContext());
        jsonRequest.setShouldCache(false);
        return ionRequestContext.addRequest(jsonRequest);
    }

    /**
     * Deprovisions the Tenant by deleting the session.
     *
     * @param listener          the IonRequest response listener.
     * @param ionRequestContext an IonRequestContext.
     * @param prodEnv           whether the production environment is used.
     * @param deviceRegionCode  Device Region Code
     * @return the DeprovisioningJsonRequest for deprovisioning the tenant.
     */
    public static CernJsonRequest<DeprovisioningError> deprovisionTenant(final CernResponseListener<CernResponse<DeprovisioningError>> listener,
                                                                                final IonRequestContext ionRequestContext,
                                                                                boolean prodEnv,
                                                                                final String deviceRegionCode) {
        // No access code is in this path; the request class itself fixes the DELETE method, the
        // empty body and the error handling.
        final String url = Uri.parse(IonSecurityRequestHelper.getRegionUrl(prodEnv, deviceRegionCode)).buildUpon().encodedPath("/devices/authorization").build().toString();
        final DeprovisioningJsonRequest jsonRequest = new DeprovisioningJsonRequest(url, listener, ionRequestContext.getIonContext());
        jsonRequest.setShouldCache(false);
        return ionRequestContext.addRequest(jsonRequest);
    }

    /**
     * Discover the region to which the access code belongs to.
     * <p/>
     *
     * @param accessCode         the Access Code.
     * @param prod  indicates the  environment to which access code belongs to.
     * @param listener           the IonRequest response listener.
     * @param ionRequestContext  an IonRequestContext.
     * @return the IonCernJsonRequest
     */
    public static IonJsonRequest<RegionCheckAccessCodeResponse> discoverRegionForAccessCode(final String accessCode,
                                                                                                  final boolean prod, final CernResponseListener<CernResponse<RegionCheckAccessCodeResponse>> listener,
                                                                                                  final IonRequestContext ionRequestContext) {
        // Uses the environment's default base URL rather than a region URL, since the region is
        // what is being looked up, giving a path of /devices/access_codes/<code>/region.
        final String url = Uri.parse(IonSecurityRequestHelper.getDefaultBaseUrl(prod)).buildUpon().encodedPath("/devices/access_codes").appendPath(accessCode).appendPath("region").build().toString();
        final ProvisioningJsonRequest<RegionCheckAccessCodeResponse> jsonRequest = new ProvisioningJsonRequest<RegionCheckAccessCodeResponse>("Check Region for access Code", Request.Method.GET, url, listener, null, RegionCheckAccessCodeResponse.class, ionRequestContext.getIonContext()) {

            // The service answers with a JSON array, and only its first element is used; a null or
            // empty array yields a null result rather than an error. The charset is taken from the
            // response headers, and an unknown charset or malformed JSON is turned into a
            // ParseError.
            @Override
            public RegionCheckAccessCodeResponse parseResponseBody(final NetworkResponse response) throws VolleyError {
                try {
                    final String charset = HttpHeaderParser.parseCharset(response.headers);
                    final List<RegionCheckAccessCodeResponse> regionCheckAccessCodeResponse = GsonInstrumentation.fromJson(new Gson(), new InputStreamReader(new ByteArrayInputStream(response.data), charset), new TypeToken<ArrayList<RegionCheckAccessCodeResponse>>() {
                    }.getType());
                    if (regionCheckAccessCodeResponse != null && !regionCheckAccessCodeResponse.isEmpty()) {
                        return regionCheckAccessCodeResponse.get(0);
                    } else {
                        return null;
                    }
                } catch (final UnsupportedEncodingException | JsonSyntaxException e) {
                    throw new ParseError(e);
                }
            }
        };
        jsonRequest.setShouldCache(false);
        return ionRequestContext.addRequest(jsonRequest);
    }

    /**
     * Get the tenant credentials for the access code from the provisioning service.
     * <p/>
     *
     * @param accessCode the access code.
     * @param listener   the IonRequest response listener.
     * @param ionContext  an IonRequestContext.
     * @return the IonCernJsonRequest.
     */
    public static CernJsonRequest<TenantCredential> getTenantCredentials(final String accessCode,
                                                                                final CernResponseListener<CernResponse<TenantCredential>> listener, final IonRequestContext ionContext) {

        String url = null;

        try {
            // Region and environment come from the stored tenant info rather than from parameters,
            // so a tenant must already be provisioned.
            ProvisionedTenant tenant = IonAuthnSessionUtils.getTenantInfo();
            // The device description is the manufacturer and model joined by a space, URL-encoded
            // as UTF-8 into the query string. For example, maker A and model B1 become
            // device_description=A+B1.
            url = Uri.parse(IonSecurityRequestHelper.getRegionUrl(tenant.prod, tenant.regionId)).buildUpon().encodedPath("/devices/access_codes").appendPath(accessCode).encodedQuery("device_description=" + URLEncoder.encode(Build.MANUFACTURER + " " + Build.MODEL, "utf-8")).build().toString();
            Logger.d(TAG, url);
        } catch (UnsupportedEncodingException ex) {
            Logger.e(TAG, "Unsupported encoding exception", ex);
            listener.onErrorResponse(new ParseError(ex));
        }

        Logger.d(TAG, url);
        final ProvisioningJsonRequest<TenantCredential> jsonRequest =
                new ProvisioningJsonRequest<>("Get Device Description", Request.Method.GET, url, listener, null, TenantCredential.class, ionContext.getIonContext());

        jsonRequest.setShouldCache(false);
        return ionContext.addRequest(jsonRequest);
    }

    /**
     * Turns an error response into one ProvisioningError: the first entry of the body's errors
     * array when there is one. Otherwise it returns a locally made error whose negative code tells
     * whether the body was missing (-3), in an unknown charset (-1), or not JSON with a non-empty
     * errors array (-2). The response itself must not be null.
     */
    public static ProvisioningError parseProvisioningError(final NetworkResponse networkResponse) {

        if (networkResponse.data != null) {
            try {
                final String charset = HttpHeaderParser.parseCharset(networkResponse.headers);
                final String json = new String(networkResponse.data, charset);
                Logger.d(TAG, "error response: " + json);
                final ProvisioningErrors provisioningErrors = GsonInstrumentation.fromJson(new Gson(), json, ProvisioningErrors.class);
                if (provisioningErrors != null && provisioningErrors.errors != null && !provisioningErrors.errors.isEmpty()) {
                    return provisioningErrors.errors.get(0);
                } else {
                    return new ProvisioningError(ProvisioningError.INVALID_ERROR_JSON, "could not parse error json");
                }
            } catch (final UnsupportedEncodingException e) {
                return new ProvisioningError(ProvisioningError.UNSUPPORTED_ENCODING, "UnsupportedEncodingException while parsing error json");
            } catch (final JsonSyntaxException e) {
                return new ProvisioningError(ProvisioningError.INVALID_ERROR_JSON, "JsonSyntaxException while parsing error json");
            }
        } else {
            return new ProvisioningError(ProvisioningError.NO_ERROR_RESPONSE_FROM_SERVER, "no error response from server");
        }
    }

    /**
     * Provisioning request whose only change from the base class is error delivery: statuses 410
     * and 422 are intercepted, and everything else reaches the base deliverError.
     */
    public static class ProvisioningJsonRequest<T> extends IonJsonRequest<T> {
        public static final int GET_METHOD = 0;

        public ProvisioningJsonRequest(@NonNull final String requestName, final int method, @NonNull final String url, final CernResponseListener<CernResponse<T>> listener, final byte[] body, final Class<T> responseClass, final Context context) {
            super(requestName, method, url, listener, body, responseClass, context);
        }

        @Override
        public void deliverError(final VolleyError volleyError) {

            // Starts true so that any unhandled status, a missing network response, and a 410 with
            // no error listener all fall through to the normal delivery at the end.
            boolean deliverError = true;

            final NetworkResponse networkResponse = volleyError.networkResponse;
            if (networkResponse != null) {
                switch (networkResponse.statusCode) {
                    // A 410 skips the base delivery and goes straight to the raw error listener,
                    // but only when one is set.
                    case HttpURLConnection.HTTP_GONE:
                        Logger.i(TAG, "410 status encountered during provisioning request");
                        if (this.errorListener != null) {
                            errorListener.onErrorResponse(volleyError);
                            deliverError = false;
                        }

                        break;
                    // A 422 is never passed to the base delivery, even when no access code or
                    // tenant info is found, so the listener's response callbacks are not called
                    // for it.
                    case 422:
                        Logger.i(TAG, "422 status encountered during provisioning request");

                        deliverError = false;
                        if (getUrl() != null) {
                            final Uri uri = Uri.parse(getUrl());
                            if (uri != null) {
                                // The access code is read back as the segment after
                                // "access_codes", as in the claim, credential and region
                                // discovery URLs. Any query string is ignored.
                                final List<String> segments = uri.getPathSegments();
                                // indexOf gives -1 when the segment is absent, which makes
                                // codeIndex 0 and is rejected by the guard below. For example,
                                // /devices/access_codes/ABC/region has access_codes at index 1, so
                                // codeIndex is 2 and the code is ABC.
                                final int codeIndex = segments.indexOf("access_codes") + 1;
                                final String accessCode = codeIndex > 0 && codeIndex < segments.size() ? segments.get(codeIndex) : null;
                                if (accessCode != null) {
                                    // grab the tenant prod env flag
                                    ProvisionedTenant tenantInfo = IonAuthnSessionUtils.getTenantInfo();
                                    if (tenantInfo != null) {
                                        // With SSO a forced logout is started against the tenant's
                                        // region URL; otherwise the access-code dialog is shown
                                        // and the session deleted. Without tenant info, neither
                                        // happens.
                                        if (IonAuthnApplication.isSSOEnabled()) {
                                            SSOLoginManager.startForceLogout(IonActivity.getCurrentIONBaseActivity(),
                                                    IonSecurityRequestHelper.getRegionUrl(tenantInfo.prod, tenantInfo.regionId));
                                        } else {
                                            handleUnprocessableEntity(IonActivity.getCurrentIONBaseActivity(), accessCode);
                                        }
                                    }
                                }
                            }
                        }

                        break;
                    default:
                        //do nothing
                        break;
                }
            }
            if (deliverError) {
                super.deliverError(volleyError);
            }
        }

        /**
         * Existing dialogs are cleaned up first so this error stands alone, and cancel and retry
         * share one login-result listener. The message embeds the access code. The session is
         * deleted whether or not a dialog host was available.
         */
        private static void handleUnprocessableEntity(@NonNull final IonActivity ionActivity, @NonNull final String accessCode) {
            Logger.i(TAG, "UnprocessableEntity: begin method");

            final String title = ionActivity.getString(R.string.access_code_error);
            final String retryButton = ionActivity.getString(R.string.retry);
            final String cancelButton = ionActivity.getString(android.R.string.cancel);
            final String message = ionActivity.getString(R.string.access_code_intended_for_another_user_message, accessCode);

            if(ionActivity.getDialogs() != null) {
                ionActivity.getDialogs().cleanup();
            }
            final ResultOnLoginClickListener resultOnLoginClickListener = new ResultOnLoginClickListener(ionActivity);

            if(ionActivity.getDialogs() != null) {
                ionActivity.getDialogs().showError(title, message, null, null, cancelButton, resultOnLoginClickListener, retryButton, resultOnLoginClickListener);
            }

            // Delete the ion session
            IonAuthnApplication.getInstance().getAuthenticationManager().deleteSession(null);
        }

    }

    /**
     * DELETE request with no body. On any error it first asks for the authenticated session to be
     * deleted, and only after that delete finishes decides what to show.
     */
    public static class DeprovisioningJsonRequest extends IonJsonRequest<DeprovisioningError> {
        public static final int GET_METHOD = 0;

        public DeprovisioningJsonRequest(@NonNull final String url, final CernResponseListener<CernResponse<DeprovisioningError>> listener,
                                                final Context context) {
            super("Deprovision Tenant", Request.Method.DELETE, url, listener, null, DeprovisioningError.class, context);
        }

        @Override
        public void deliverError(@NonNull final VolleyError volleyError) {
            //Delete the ion session
            IonAuthnApplication.getInstance().getAuthenticationManager().deleteSession(new CernResponseListenerImpl<CernResponse<String>>() {
                @Override
                public void onResponse(@NonNull final CernResponse<String> cernResponse) {
                    Logger.d(TAG, String.format("deleteSession success: statusCode = %s", cernResponse.statusCode));
                    //Delete the session is successful without throwing an error
                    handleDeprovisioningError(volleyError);
                }

                @Override
                public void onNoContent(@NonNull final CernResponse<String> cernResponse) {
                    Logger.d(TAG, String.format("deleteSession onNoContent: statusCode = %s", cernResponse.statusCode));
                    handleDeprovisioningError(volleyError);
                }

                @Override
                public void onErrorResponse(VolleyError deleteError) {
                    Logger.d(TAG, "deleteSession onErrorResponse");
                    handleDeprovisioningError(volleyError);
                }
            });
        }

        private void handleDeprovisioningError(@NonNull final VolleyError volleyError) {
            // Local session data and the session cookie are cleared, and the cookie store is then
            // copied to the web view so that it also sees the cleared cookies. This happens before
            // any dialog, for every status.
            IonSessionUtils.clear(IonApplication.getInstance());
            CernVolley.clearSessionCookie(IonApplication.getInstance());
            CookieUtil.copyCookiesToWebview(IonApplication.getInstance());


            final NetworkResponse networkResponse = volleyError.networkResponse;
            // Only a 401 response is handled here; other statuses, and failures with no network
            // response, go to the base delivery.
            if (networkResponse != null && networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // A 401 with a body shows the unauthorized message with a single OK button. An
                // empty body shows the generic message with Retry and Cancel. Every button only
                // dismisses the dialog.
                boolean hasBody = networkResponse.data.length > 0;
                final IonActivity ionActivity = IonActivity.getCurrentIONBaseActivity();

                final String message =
                        ionActivity.getString(hasBody ? R.string.access_deprovision_error_unauthorized : R.string.access_deprovision_error_message);
                final String ok = ionActivity.getString(hasBody ? android.R.string.ok : R.string.retry);
                final String cancel = ionActivity.getString(android.R.string.cancel);
                if (ionActivity.getDialogs() != null) {
                    ionActivity.getDialogs().cleanup();
                }
                final DismissClickListener dismissClickListener = DismissClickListener.INSTANCE;

                if (ionActivity.getDialogs() != null) {
                    ionActivity.getDialogs().showError(null, message, null, null, hasBody ? null : cancel, hasBody ? null : dismissClickListener, ok, dismissClickListener);
                }
            } else {
                super.deliverError(volleyError);
            }
        }
    }

    /**
     * Gson target for the error body, an object whose errors array holds ProvisioningError
     * entries; the private constructor leaves creation to Gson's reflection.
     */
    public static class ProvisioningErrors extends IonModel{
        public List<ProvisioningError> errors;

        private ProvisioningErrors() {
        }
    }

    public static class ProvisioningError extends IonModel {

        /**
         * The positive codes only name server-reported access-code states, while the negative ones
         * below are produced locally by parseProvisioningError.
         */
        public static final int ACCESS_CODE_REVOKED = 104;
        public static final int ACCESS_CODE_ALREADY_CLAIMED = 102;
        public static final int ACCESS_CODE_EXPIRED = 103;

        public static final int UNSUPPORTED_ENCODING = -1;
        public static final int INVALID_ERROR_JSON = -2;
        public static final int NO_ERROR_RESPONSE_FROM_SERVER = -3;

        public final int code;
        public final String message;

        public ProvisioningError(final int code, final String message) {
            this.code = code;
            this.message = message;
        }
    }

    /**
     * Response model for deprovisioning that keeps the error as a raw org.json object rather than
     * a typed model.
     */
    public static class DeprovisioningError extends IonModel{
        public JSONObject error;
    }
}
