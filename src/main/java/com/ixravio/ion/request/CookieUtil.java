package com.ixravio.ion.request;

import android.content.Context;

import com.ixravio.ion.log.Logger;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;

/**
 * Keeps the cookies of WebViews in step with the cookies of the app's requests ({@link CernVolley#cookieManager}).
 */
public final class CookieUtil {
    private static final String TAG = CookieUtil.class.getSimpleName();

    private CookieUtil() {
        // Prevent instantiation
    }

    /**
     * Replaces the WebView cookies with the cookies of {@link CernVolley#cookieManager}, so pages opened in a WebView
     * share the session of the app's requests. A cookie removed from the app's store (e.g. the session cookie on
     * logout) is gone from the WebView afterwards as well.
     *
     * @param context the context used to set up the app's cookie store if it does not exist yet
     */
    public static void copyCookiesToWebview(final Context context) {
        CernVolley.initCookies(context);
        final CookieStore cookieStore = CernVolley.cookieManager.getCookieStore();
        final android.webkit.CookieManager webCookieManager = android.webkit.CookieManager.getInstance();

        webCookieManager.removeAllCookies(null);
        int copied = 0;
        for (final URI uri : cookieStore.getURIs()) {
            for (final HttpCookie cookie : cookieStore.get(uri)) {
                webCookieManager.setCookie(uri.toString(), toSetCookieValue(cookie, uri.getHost()));
                copied++;
            }
        }
        webCookieManager.flush();
        Logger.d(TAG, "Copied " + copied + " cookies to the WebView");
    }

    /**
     * Builds the Set-Cookie value of a cookie, e.g. {@code _ion_server_session=abc; Path=/}.
     */
    private static String toSetCookieValue(final HttpCookie cookie, final String host) {
        final StringBuilder value = new StringBuilder(cookie.getName()).append('=').append(cookie.getValue());
        if (cookie.getPath() != null) {
            value.append("; Path=").append(cookie.getPath());
        }
        // java.net.CookieManager gives a cookie without a Domain attribute the request host (plus ".local" for a
        // host without dots); such a cookie stays a host cookie in the WebView.
        final String domain = cookie.getDomain();
        if (domain != null && host != null && !domain.equalsIgnoreCase(host) && !domain.equalsIgnoreCase(host + ".local")) {
            value.append("; Domain=").append(domain);
        }
        if (cookie.getMaxAge() >= 0) {
            value.append("; Max-Age=").append(cookie.getMaxAge());
        }
        if (cookie.getSecure()) {
            value.append("; Secure");
        }
        return value.toString();
    }
}
