/*
 * Session helpers: checkSession delegates to the application's authentication manager, and
 * deleteSession sends an HTTP DELETE to the given URL as a DeleteSessionStringRequest. Without a
 * caller listener, a default one clears the session cookie and copies cookies to the WebView on
 * success or no content, and logs failures with a checkpoint event. The request class adds the
 * session id captured at creation to its headers.
 */
package com.ixravio.ion.security;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.IonAuthnCheckpointLogger;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.request.CookieUtil;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.request.security.IonStringRequest;
import com.ixravio.ion.session.SessionCheckHandler;

import java.util.Map;

public class IonSessionHelper {
    private static final String TAG = "IonSessionHelper";

    private IonSessionHelper() {
        // Prevent Initialization
    }

    public static void checkSession(final IonActivity ionActivity, final SessionCheckHandler handler) {
        IonAuthnApplication.getInstance().getAuthenticationManager().checkSession(ionActivity, handler);
    }

    public static void deleteSession(final String url, final CernResponseListener<CernResponse<String>> responseListener) {
        // A null responseListener is replaced by the default cleanup listener; a caller's listener
        // is used as is, so cookie cleanup is then up to the caller.
        CernResponseListener<CernResponse<String>> internalListener = responseListener == null ? new CernResponseListenerImpl<CernResponse<String>>() {
            @Override
            public void onResponse(CernResponse<String> response) {
                cleanupSession(response);
            }

            @Override
            public void onNoContent(CernResponse<String> response) {
                cleanupSession(response);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                IonActivity activity = IonActivity.getCurrentIONBaseActivity();
                if (activity != null) {
                    IonAuthnCheckpointLogger.logEvent(activity, "LOGOUT_REQUEST_FAILED");
                }
                CernVolley.logVolleyError("error deleting session", error);
            }
        } : responseListener;

        // Sent without a body, with the application as context. IonCommonResponseHandler
        // recognizes this type when offline and shows a retry-only dialog for it.
        DeleteSessionStringRequest request = new DeleteSessionStringRequest(
                "Session Delete", Request.Method.DELETE, url, internalListener, null, IonApplication.getInstance());

        IonApplication.getInstance().getQueue().add(request);
    }

    private static void cleanupSession(CernResponse<String> response) {
        Logger.d(TAG,
                String.format("deleteSession success: statusCode = %s",
                        response.statusCode));
        CernVolley.clearSessionCookie(IonApplication.getInstance());
        CookieUtil.copyCookiesToWebview(IonApplication.getInstance());
    }

    public static class DeleteSessionStringRequest extends IonStringRequest {

        private final String sessionId;

        public DeleteSessionStringRequest(String tag, int method, String url,
                                          CernResponseListener<CernResponse<String>> responseListener,
                                          byte[] body, Context context) {
            super(tag, method, url, responseListener, body, context);
            // Captured once at construction, so a resend after the current session id changes
            // still names the session that was to be deleted.
            sessionId = IonSecurityRequestHelper.getSessionId();
        }

        /**
         * Overridden to add required headers for session delete service,
         * using the headers from the request itself.
         */
        @Override
        public Map<String, String> getHeaders() {
            // Starts from the parent's headers and adds the captured session id on every call, so
            // retries carry it too.
            Map<String, String> securityHeaders = super.getHeaders();

            IonSecurityRequestHelper.addSessionIdToSecurityHeaders(sessionId, securityHeaders);

            return securityHeaders;
        }
    }
}
