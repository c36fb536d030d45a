package com.ixravio.ion.request;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.ixravio.ion.log.Logger;

import java.lang.reflect.Type;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A {@link CookieStore} that keeps the cookies per URI (scheme and host, as the cookie was received) and persists
 * them in app-private SharedPreferences as JSON, so the session cookie survives a restart of the app.
 * <p>
 * The JSON is written through a Gson with {@link HttpCookieSerializer} and {@link HttpCookieDeserializer} and
 * without serializeNulls, so unset fields are left out. The creation time of a cookie is not stored, so its max
 * age starts again after a reload.
 * <p>
 * The lists returned are copies, so callers may remove cookies while iterating them.
 */
public class PersistentCookieStore implements CookieStore {
    private static final String TAG = PersistentCookieStore.class.getSimpleName();

    private static final String PREFERENCES_NAME = "com.ixravio.ion.request.PersistentCookieStore";
    private static final String COOKIES_KEY = "cookies";

    /**
     * Key used in the JSON for cookies added without a URI.
     */
    private static final String NO_URI_KEY = "";

    private static final Type STORE_TYPE = new TypeToken<LinkedHashMap<String, List<HttpCookie>>>() {
    }.getType();

    private final SharedPreferences preferences;

    private final Gson gson;

    /**
     * Cookies per effective URI; the null key holds cookies added without a URI.
     */
    private final Map<URI, List<HttpCookie>> cookies = new LinkedHashMap<>();

    public PersistentCookieStore(final Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        gson = new GsonBuilder()
                .registerTypeAdapter(HttpCookie.class, new HttpCookieSerializer())
                .registerTypeAdapter(HttpCookie.class, new HttpCookieDeserializer())
                .create();
        load();
    }

    @Override
    public synchronized void add(final URI uri, final HttpCookie cookie) {
        if (cookie == null) {
            throw new NullPointerException("cookie is null");
        }
        final URI key = uri == null ? null : effectiveUri(uri);
        List<HttpCookie> list = cookies.get(key);
        if (list == null) {
            list = new ArrayList<>();
            cookies.put(key, list);
        }
        // HttpCookie.equals compares name, domain and path, so a newer cookie replaces the older one. A cookie
        // that has already expired (e.g. Max-Age=0) only removes the old one.
        list.remove(cookie);
        if (!cookie.hasExpired()) {
            list.add(cookie);
        }
        if (list.isEmpty()) {
            cookies.remove(key);
        }
        save();
    }

    /**
     * Returns the cookies received from the scheme and host of the URI, plus those whose domain matches its host.
     */
    @Override
    public synchronized List<HttpCookie> get(final URI uri) {
        if (uri == null) {
            throw new NullPointerException("uri is null");
        }
        removeExpired();
        final URI key = effectiveUri(uri);
        final String host = uri.getHost();
        final List<HttpCookie> result = new ArrayList<>();
        for (final Map.Entry<URI, List<HttpCookie>> entry : cookies.entrySet()) {
            final boolean sameUri = key.equals(entry.getKey());
            for (final HttpCookie cookie : entry.getValue()) {
                if ((sameUri || (host != null && cookie.getDomain() != null
                        && HttpCookie.domainMatches(cookie.getDomain(), host))) && !result.contains(cookie)) {
                    result.add(cookie);
                }
            }
        }
        return result;
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        removeExpired();
        final List<HttpCookie> result = new ArrayList<>();
        for (final List<HttpCookie> list : cookies.values()) {
            for (final HttpCookie cookie : list) {
                if (!result.contains(cookie)) {
                    result.add(cookie);
                }
            }
        }
        return result;
    }

    @Override
    public synchronized List<URI> getURIs() {
        final List<URI> result = new ArrayList<>();
        for (final URI uri : cookies.keySet()) {
            if (uri != null) {
                result.add(uri);
            }
        }
        return result;
    }

    /**
     * Removes the cookie stored for the URI, or, with a null URI, wherever it is stored.
     */
    @Override
    public synchronized boolean remove(final URI uri, final HttpCookie cookie) {
        if (cookie == null) {
            throw new NullPointerException("cookie is null");
        }
        boolean removed = false;
        if (uri == null) {
            for (final List<HttpCookie> list : cookies.values()) {
                removed |= list.remove(cookie);
            }
        } else {
            final List<HttpCookie> list = cookies.get(effectiveUri(uri));
            if (list != null) {
                removed = list.remove(cookie);
            }
        }
        if (removed) {
            removeEmptyLists();
            save();
        }
        return removed;
    }

    @Override
    public synchronized boolean removeAll() {
        final boolean hadCookies = !cookies.isEmpty();
        cookies.clear();
        save();
        return hadCookies;
    }

    /**
     * Cookies are kept per scheme and host; port, path and query do not matter for cookies.
     */
    private static URI effectiveUri(final URI uri) {
        try {
            return new URI(uri.getScheme() == null ? "http" : uri.getScheme(), uri.getHost(), null, null);
        } catch (URISyntaxException e) {
            return uri;
        }
    }

    private void removeExpired() {
        boolean changed = false;
        for (final List<HttpCookie> list : cookies.values()) {
            final Iterator<HttpCookie> iterator = list.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().hasExpired()) {
                    iterator.remove();
                    changed = true;
                }
            }
        }
        if (changed) {
            removeEmptyLists();
            save();
        }
    }

    private void removeEmptyLists() {
        final Iterator<List<HttpCookie>> iterator = cookies.values().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().isEmpty()) {
                iterator.remove();
            }
        }
    }

    private void load() {
        final String json = preferences.getString(COOKIES_KEY, null);
        if (json == null) {
            return;
        }
        try {
            final Map<String, List<HttpCookie>> stored = gson.fromJson(json, STORE_TYPE);
            if (stored == null) {
                return;
            }
            for (final Map.Entry<String, List<HttpCookie>> entry : stored.entrySet()) {
                final URI key = NO_URI_KEY.equals(entry.getKey()) ? null : URI.create(entry.getKey());
                final List<HttpCookie> list = new ArrayList<>();
                if (entry.getValue() != null) {
                    for (final HttpCookie cookie : entry.getValue()) {
                        if (cookie != null && !cookie.hasExpired()) {
                            list.add(cookie);
                        }
                    }
                }
                if (!list.isEmpty()) {
                    cookies.put(key, list);
                }
            }
            Logger.d(TAG, "Loaded cookies for " + cookies.size() + " URIs");
        } catch (JsonParseException | IllegalArgumentException e) {
            // Unreadable stored cookies are dropped; the next change writes a new store.
            Logger.w(TAG, "Could not read the stored cookies", e);
            cookies.clear();
        }
    }

    private void save() {
        final Map<String, List<HttpCookie>> stored = new LinkedHashMap<>();
        for (final Map.Entry<URI, List<HttpCookie>> entry : cookies.entrySet()) {
            stored.put(entry.getKey() == null ? NO_URI_KEY : entry.getKey().toString(), entry.getValue());
        }
        preferences.edit().putString(COOKIES_KEY, gson.toJson(stored, STORE_TYPE)).apply();
    }
}
