/*
 * Turns a JSON object back into an HttpCookie, reading the same keys that HttpCookieSerializer
 * writes. Each field goes through a small helper that returns null when its key is absent. The
 * cookie is then built from name and value, and the other fields are set on it. Boolean, long and
 * integer fields are only set when present, so a missing key keeps HttpCookie's own default for
 * that field.
 */
package com.ixravio.ion.request;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.net.HttpCookie;

/**
 * Json deserializer that is able to be registered with Gson to deserialize an {@link HttpCookie}.
 */
public class HttpCookieDeserializer implements JsonDeserializer<HttpCookie> {

    /**
     * A missing key gives null, so deserialize leaves the cookie's default for that flag
     * untouched.
     */
    private static Boolean getBooleanOrNull(final JsonObject jsonObject, final String element) {
        final JsonElement jsonElement = jsonObject.get(element);
        Boolean value = null;
        if (jsonElement != null) {
            value = jsonElement.getAsBoolean();
        }
        return value;
    }

    /**
     * Same pattern for the "version" key: null when absent, so the constructor's default version
     * stays.
     */
    private static Integer getIntegerOrNullForVersion(final JsonObject jsonObject) {
        final JsonElement versionElement = jsonObject.get("version");
        Integer versionInteger = null;
        if (versionElement != null) {
            versionInteger = versionElement.getAsInt();
        }
        return versionInteger;
    }

    /**
     * Reads "maxAge" as a long; null when the key is absent, so the cookie keeps its constructor
     * default.
     */
    private static Long getLongOrNullForAge(final JsonObject jsonObject) {
        final JsonElement maxAgeElement = jsonObject.get("maxAge");
        Long maxAgeLong = null;
        if (maxAgeElement != null) {
            maxAgeLong = maxAgeElement.getAsLong();
        }
        return maxAgeLong;
    }

    /**
     * A missing key or a JSON null, which the serializer writes for an unset field, gives null.
     */
    private static String getStringOrNull(final JsonObject jsonObject, final String element) {
        final JsonElement jsonElement = jsonObject.get(element);
        String value = null;
        if (jsonElement != null && !jsonElement.isJsonNull()) {
            value = jsonElement.getAsString();
        }
        return value;
    }

    @Override
    public HttpCookie deserialize(final JsonElement json, final Type typeOfT,
                                  final JsonDeserializationContext context)
            throws JsonParseException {
        // The input must be a JSON object; Gson's getAsJsonObject rejects any other element type.
        final JsonObject jsonObject = json.getAsJsonObject();

        final String comment = getStringOrNull(jsonObject, "comment");
        final String commentURL = getStringOrNull(jsonObject, "commentURL");
        final Boolean discard = getBooleanOrNull(jsonObject, "discard");
        final String domain = getStringOrNull(jsonObject, "domain");
        final String name = getStringOrNull(jsonObject, "name");
        final String path = getStringOrNull(jsonObject, "path");
        final Boolean secure = getBooleanOrNull(jsonObject, "secure");
        final Long maxAge = getLongOrNullForAge(jsonObject);
        final String portlist = getStringOrNull(jsonObject, "portlist");
        final String value = getStringOrNull(jsonObject, "value");
        final Integer version = getIntegerOrNullForVersion(jsonObject);

        // Only name and value go through the constructor; every other field is applied afterwards
        // on the built cookie.
        final HttpCookie cookie = new HttpCookie(name, value);

        cookie.setDomain(domain); // No null protection
        cookie.setPath(path); // No null protection
        if (secure != null) {
            cookie.setSecure(secure);
        }
        cookie.setComment(comment);
        cookie.setCommentURL(commentURL);
        if (discard != null) {
            cookie.setDiscard(discard);
        }
        // Unboxed only when present; a cookie saved with maxAge -1 comes back with -1 again.
        if (maxAge != null) {
            cookie.setMaxAge(maxAge);
        }
        cookie.setPortlist(portlist);
        if (version != null) {
            cookie.setVersion(version);
        }

        return cookie;
    }
}
