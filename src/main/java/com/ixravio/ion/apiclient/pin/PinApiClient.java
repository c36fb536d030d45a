package com.ixravio.ion.apiclient.pin;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.request.security.IonJsonRequest;
import com.ixravio.ion.request.security.IonRequestContext;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonAuthnApplication;
import com.google.common.base.Charsets;
import com.google.gson.JsonObject;

/**
 * Client to make pin validation api call.
 */
public final class PinApiClient {
    /**
     * Paths are set with encodedPath, which replaces any path in the base URL rather than
     * appending to it.
     */
    private static final String PIN_CREATION_URL  = "/authn/pin_create";
    private static final String PIN_DELETE_URL   = "/authn/pin";
    private static final String PIN_VALIDATION_URL = "/authn/pin_validation";

    /**
     * These are the SSO endpoints. Every public call chooses between these and the paths above by
     * checking isSSOEnabled at call time.
     */
    private static final String SSO_PIN_CREATION_URL  = "api/v2/authn/pin/create";
    private static final String SSO_PIN_DELETE_URL   = "api/v2/authn/pin";
    private static final String SSO_PIN_UNLOCK_URL   = "api/v2/authn/session/pin/unlock";
    private static final String SSO_PIN_VALIDATION_URL  = "api/v2/authn/pin/validate";

    private static final String PIN = "pin";

    /**
     * Validates the pin and invokes listener on
     * successful validation or when validation failed.
     *
     * @param pin the users pin.
     * @param listener the response listener.
     * @param ionRequestContext an IonRequestContext.
     * @return the pin validation request that was submitted as an IonJsonRequest.
     */
    public static IonJsonRequest<String> validatePin(final String pin, final CernResponseListener<CernResponse<String>> listener,
                                                     final IonRequestContext ionRequestContext) {

      // When no base URL is set, nothing is sent and null is returned, so callers must handle a
      // null request.
      if (IonApplication.getInstance().getBaseUrl() != null) {
            return sendRequest(pin, "Pin Validate", Request.Method.POST, listener, ionRequestContext, IonAuthnApplication.isSSOEnabled() ? SSO_PIN_VALIDATION_URL : PIN_VALIDATION_URL);
        } else {
            return null;
        }
    }

    /**
     * Unlock the ION app and invokes listener on
     * successful validation or when validation failed.
     *
     * @param pin the users pin.
     * @param listener the response listener.
     * @param ionRequestContext an IonRequestContext.
     * @return the pin validation request that was submitted as an IonJsonRequest.
     */
    public static IonJsonRequest<String> unlockWithPin(final String pin, final CernResponseListener<CernResponse<String>> listener,
                                                     final IonRequestContext ionRequestContext) {

        if (IonApplication.getInstance().getBaseUrl() != null) {
            // Without SSO, unlocking posts to the same endpoint as validation.
            return sendRequest(pin, "Pin Unlock", Request.Method.POST, listener, ionRequestContext, IonAuthnApplication.isSSOEnabled() ? SSO_PIN_UNLOCK_URL : PIN_VALIDATION_URL);
        } else {
            return null;
        }
    }

    /**
     * Send pin to create api.
     *
     * @param pin the pin to create.
     * @param listener the response listener.
     * @param ionRequestContext an IonRequestContext.
     * @return the pin creation request that was submitted as an IonJsonRequest.
     */
    public static IonJsonRequest<String> createPin(final String pin, final CernResponseListener<CernResponse<String>> listener,
                                                   final IonRequestContext ionRequestContext) {
        return sendRequest(pin, "Pin Create", Request.Method.POST, listener, ionRequestContext, IonAuthnApplication.isSSOEnabled() ? SSO_PIN_CREATION_URL : PIN_CREATION_URL);
    }

    /**
     * Send a delete request to the pin api.
     *
     * @param listener the response listener.
     * @param ionRequestContext an IonRequestContext.
     * @return the pin deletion request that was submitted as an IonJsonRequest.
     */
    public static IonJsonRequest<String> deletePin(final CernResponseListener<CernResponse<String>> listener,
                                                   final IonRequestContext ionRequestContext) {
        // A null pin makes sendRequest send no body at all.
        return sendRequest(null, "Pin Delete", Request.Method.DELETE, listener, ionRequestContext, IonAuthnApplication.isSSOEnabled() ? SSO_PIN_DELETE_URL : PIN_DELETE_URL);
    }

    private static IonJsonRequest<String> sendRequest(final String pin, final String requestName, final int httpMethod, final CernResponseListener<CernResponse<String>> listener,
                                                      final IonRequestContext ionRequestContext, final String urlExtension) {
        // build the url with the proper parameters
        final String url = Uri.parse(IonApplication.getInstance().getBaseUrl()).buildUpon().encodedPath(urlExtension).build().toString();

        // A body is built only when a pin is given. For example, pin 1234 is sent as the bytes of
        // {"pin":"1234"}.
        JsonObject json = null;
        if (pin != null) {
            json = new JsonObject();
            json.addProperty(PIN, pin);
        }

        final PinJsonRequest pinJsonRequest = new PinJsonRequest(requestName, httpMethod, url, listener, json != null ? json.toString().getBytes(Charsets.UTF_8) : null, ionRequestContext.getIonContext());
        // Turns off Volley's response cache, so every PIN call reaches the server.
        pinJsonRequest.setShouldCache(false);

        return ionRequestContext.addRequest(pinJsonRequest);
    }

    /**
     * Prevent instantiation.
     */
    private PinApiClient() {
    }

    /**
     * This request also calls the listener's onRequestFinished after an error, and it always
     * declares a JSON body type.
     */
    public static class PinJsonRequest extends IonJsonRequest<String> {
        private static final String PROTOCOL_CONTENT_TYPE = "application/json; charset=utf-8";
        private static final String CHARSET_PARAM = "; charset=";

        public PinJsonRequest(final String requestName, final int method, final String url, final CernResponseListener<CernResponse<String>> listener, final byte[] body, final Context context) {
            super(requestName, method, url, listener, body, String.class, context);
        }

        @Override
        public void deliverError(final VolleyError volleyError) {
            super.deliverError(volleyError);
            // Runs after the base error delivery, so the listener sees the error before it is told
            // the request finished.
            cernResponseListener.onRequestFinished();
        }

        @Override
        public String getBodyContentType() {
            // Returned even for DELETE, which carries no body.
            return PROTOCOL_CONTENT_TYPE;
        }
    }

}
