/*
 * Writes every HttpCookie field as one flat JSON object, using the keys that
 * HttpCookieDeserializer reads back. Nothing is skipped, so a stored cookie always carries all
 * eleven keys, some of them with JSON null.
 */
package com.ixravio.ion.request;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.net.HttpCookie;

public class HttpCookieSerializer implements JsonSerializer<HttpCookie> {
    @Override
    public JsonElement serialize(final HttpCookie cookie, final Type type,
                                 final JsonSerializationContext context) {
        final JsonObject jsonCookie = new JsonObject();

        // addProperty with a null string stores JSON null, which getStringOrNull in the
        // deserializer turns back into null.
        jsonCookie.addProperty("comment", cookie.getComment());
        jsonCookie.addProperty("commentURL", cookie.getCommentURL());
        final Boolean discard = cookie.getDiscard();
        final JsonElement discardElement;
        if (discard == null) {
            discardElement = JsonNull.INSTANCE;
        } else {
            discardElement = new JsonPrimitive(discard);
        }
        jsonCookie.add("discard", discardElement);
        jsonCookie.addProperty("domain", cookie.getDomain());
        // maxAge and version are primitive numbers on HttpCookie, so they are always written as
        // numbers, never null.
        jsonCookie.addProperty("maxAge", cookie.getMaxAge());
        jsonCookie.addProperty("name", cookie.getName());
        jsonCookie.addProperty("path", cookie.getPath());
        jsonCookie.addProperty("portlist", cookie.getPortlist());
        final Boolean secure = cookie.getSecure();
        final JsonElement secureElement;
        if (secure == null) {
            secureElement = JsonNull.INSTANCE;
        } else {
            secureElement = new JsonPrimitive(secure);
        }
        jsonCookie.add("secure", secureElement);
        jsonCookie.addProperty("value", cookie.getValue());
        jsonCookie.addProperty("version", cookie.getVersion());
        return jsonCookie;
    }
}
