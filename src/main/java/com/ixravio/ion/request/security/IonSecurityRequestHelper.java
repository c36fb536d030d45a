package com.ixravio.ion.request.security;

import com.ixravio.ion.app.BuildSettings;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.User;
import com.ixravio.ion.util.CertUtil;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Server addresses per environment and region (from the build settings), the current server session and the
 * security headers that secured requests carry.
 * <p>
 * The session id is the value of the server's session cookie ({@value #SESSION_COOKIE_NAME}) in the app's cookie
 * store ({@link CernVolley#cookieManager}), so it survives a restart with the cookies and is gone once
 * {@link CernVolley#clearSessionCookie} has run.
 */
public final class IonSecurityRequestHelper {
    private static final String TAG = IonSecurityRequestHelper.class.getSimpleName();

    /**
     * Header carrying the server session id on secured requests.
     */
    public static final String SESSION_ID_HEADER = "Ixravio-Session-ID";

    /**
     * Header carrying the device id (the serial number of the tenant's client certificate).
     */
    public static final String DEVICE_ID_HEADER = "IXRAVIO-DEVICE-ID";

    /**
     * Header carrying the current tenant id.
     */
    public static final String TENANT_KEY_HEADER = "Ixravio-Tenant-Key";

    /**
     * Header carrying the user name of the current session.
     */
    public static final String USER_NAME_HEADER = "Ixravio-User-Name";

    /**
     * Name of the cookie the server keeps its session in; CernVolley removes every cookie starting with it.
     */
    public static final String SESSION_COOKIE_NAME = "_ion_server_session";

    private IonSecurityRequestHelper() {
        // Prevent instantiation
    }

    /**
     * Returns the id of the current server session: the session cookie for the current base URL, or else any
     * session cookie in the store.
     *
     * @return the session id, or null when there is no session
     */
    public static String getSessionId() {
        final CookieStore cookieStore = getCookieStore();
        if (cookieStore == null) {
            return null;
        }
        final String baseUrl = getCurrentBaseUrl();
        if (baseUrl != null) {
            final String sessionId = findSessionId(cookieStore.get(URI.create(baseUrl)));
            if (sessionId != null) {
                return sessionId;
            }
        }
        return findSessionId(cookieStore.getCookies());
    }

    /**
     * Makes the given id the current server session: the session cookie is set for the current base URL,
     * replacing any other session cookie. Null changes nothing; {@link CernVolley#clearSessionCookie} ends a
     * session.
     *
     * @param sessionId the server session id
     */
    public static synchronized void setSessionId(final String sessionId) {
        if (sessionId == null || sessionId.equals(getSessionId())) {
            return;
        }
        final CookieStore cookieStore = getCookieStore();
        final String baseUrl = getCurrentBaseUrl();
        if (cookieStore == null || baseUrl == null) {
            Logger.w(TAG, "setSessionId: no base URL to keep the session cookie for");
            return;
        }
        for (final HttpCookie cookie : cookieStore.getCookies()) {
            if (cookie.getName().startsWith(SESSION_COOKIE_NAME)) {
                cookieStore.remove(null, cookie);
            }
        }
        final URI uri = URI.create(baseUrl);
        final HttpCookie cookie = new HttpCookie(SESSION_COOKIE_NAME, sessionId);
        cookie.setPath("/");
        cookie.setVersion(0);
        // The domain java.net.CookieManager gives a cookie that was set without a Domain attribute.
        final String host = uri.getHost();
        cookie.setDomain(host != null && !host.contains(".") ? host + ".local" : host);
        cookieStore.add(uri, cookie);
    }

    /**
     * Returns the region URL of the current tenant (the one being provisioned, else the selected one).
     *
     * @return the region URL, or null when no tenant is selected or its region is not configured
     */
    public static String getRegionUrl() {
        final ProvisionedTenant tenant = IonAuthnSessionUtils.getTenantInfo();
        if (tenant == null) {
            return null;
        }
        return getRegionUrl(tenant.prod, tenant.regionId);
    }

    /**
     * Returns the base URL of a region.
     *
     * @param prod     true for the production environment
     * @param regionId the region id, e.g. "1"
     * @return the URL, or null for a region the build settings do not know
     */
    public static String getRegionUrl(final boolean prod, final String regionId) {
        return getEnvironmentUrls(prod).get(regionId);
    }

    /**
     * Returns the default base URL of an environment, used before the region is known.
     *
     * @param prod true for the production environment
     * @return the URL, or null if none is configured
     */
    public static String getDefaultBaseUrl(final boolean prod) {
        return getBuildSettings().getDefaultBaseUrl(prod);
    }

    /**
     * Returns the region URLs of an environment.
     *
     * @param prod true for the production environment
     * @return region id to base URL; empty if the environment is not configured
     */
    public static Map<String, String> getEnvironmentUrls(final boolean prod) {
        return getBuildSettings().getEnvironments().getEnvironmentUrls(prod);
    }

    /**
     * Returns the headers that identify the device, tenant and user to the server. A header whose value is not
     * known is left out.
     *
     * @return a new, modifiable map
     */
    public static Map<String, String> getSecurityHeaders() {
        final Map<String, String> headers = new HashMap<>();
        final ProvisionedTenant tenant = IonAuthnSessionUtils.getTenantInfo();
        if (tenant != null) {
            if (tenant.regionId != null) {
                final String deviceId = CertUtil.getCertificateSerialNumber(tenant.prod, tenant.regionId);
                if (deviceId != null) {
                    headers.put(DEVICE_ID_HEADER, deviceId);
                }
            }
            if (tenant.tenantId != null) {
                headers.put(TENANT_KEY_HEADER, tenant.tenantId);
            }
        }
        final User user = IonAuthnSessionUtils.getUser();
        if (user != null && user.getUsername() != null) {
            headers.put(USER_NAME_HEADER, user.getUsername());
        }
        return headers;
    }

    /**
     * Puts the session id header into the headers; a null session id leaves them unchanged.
     *
     * @param sessionId the server session id
     * @param headers   the headers to change
     */
    public static void addSessionIdToSecurityHeaders(final String sessionId, final Map<String, String> headers) {
        if (sessionId != null) {
            headers.put(SESSION_ID_HEADER, sessionId);
        }
    }

    /**
     * Brings the security headers and the session id header of a secured request up to date.
     */
    static void addSecurityHeaders(final Map<String, String> headers) {
        headers.putAll(getSecurityHeaders());
        final String sessionId = getSessionId();
        if (sessionId == null) {
            headers.remove(SESSION_ID_HEADER);
        } else {
            addSessionIdToSecurityHeaders(sessionId, headers);
        }
    }

    private static String findSessionId(final List<HttpCookie> cookies) {
        for (final HttpCookie cookie : cookies) {
            if (cookie.getName().startsWith(SESSION_COOKIE_NAME) && !cookie.hasExpired()) {
                return cookie.getValue();
            }
        }
        return null;
    }

    private static CookieStore getCookieStore() {
        if (CernVolley.cookieManager == null) {
            final IonApplication application = IonApplication.getInstance();
            if (application == null) {
                return null;
            }
            CernVolley.initCookies(application);
        }
        return CernVolley.cookieManager.getCookieStore();
    }

    private static String getCurrentBaseUrl() {
        final IonApplication application = IonApplication.getInstance();
        return application == null ? null : application.getBaseUrl();
    }

    private static BuildSettings getBuildSettings() {
        return IonApplication.getInstance().getBuildSettings();
    }
}
