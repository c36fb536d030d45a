package com.ixravio.ion.security;

/**
 * Handles an HTTP status that needs app-wide action (e.g. 401 login, 412 update, 419 deprovisioned, 423 unlock).
 * The authentication managers implement it; {@link com.ixravio.ion.webview.IonWebView} hands it the statuses
 * the web app reports.
 */
public interface IonResponseHandler {

    /**
     * @param statusCode the HTTP status code
     * @param activity   the current activity, may be null
     * @return true if the status was fully handled
     */
    boolean handleStatus(int statusCode, IonActivity activity);
}
