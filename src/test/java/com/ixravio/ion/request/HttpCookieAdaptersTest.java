/*
 * Round-trips java.net.HttpCookie through Gson with the request package's serializer and
 * deserializer registered for that type. One test sets every field; the other sets only name and
 * value and keeps the nulls in the JSON.
 */
package com.ixravio.ion.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.net.HttpCookie;

import org.junit.Test;

public class HttpCookieAdaptersTest {
    @Test
    public void cookieSurvivesSerializeAndDeserialize() {
        // Both adapters are registered for HttpCookie; Gson uses the serializer for toJson and the
        // deserializer for fromJson.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(HttpCookie.class, new HttpCookieSerializer())
                .registerTypeAdapter(HttpCookie.class, new HttpCookieDeserializer())
                .create();
        HttpCookie cookie = new HttpCookie("_ion_server_session", "abc123");
        cookie.setDomain("127.0.0.1");
        cookie.setPath("/");
        // Max age is in seconds, and the same 3600 must come back.
        cookie.setMaxAge(3600);
        cookie.setSecure(true);

        HttpCookie back = gson.fromJson(gson.toJson(cookie), HttpCookie.class);

        assertEquals("_ion_server_session", back.getName());
        assertEquals("abc123", back.getValue());
        assertEquals("127.0.0.1", back.getDomain());
        assertEquals("/", back.getPath());
        assertEquals(3600, back.getMaxAge());
        assertTrue(back.getSecure());
    }

    @Test
    public void aCookieWithUnsetFieldsComesBackFromTheNullsTheSerializerWrites() {
        // serializeNulls keeps the unset domain and path in the JSON as explicit nulls instead of
        // dropping them, so the deserializer must read a JSON null back as a Java null.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(HttpCookie.class, new HttpCookieSerializer())
                .registerTypeAdapter(HttpCookie.class, new HttpCookieDeserializer())
                .serializeNulls()
                .create();
        HttpCookie cookie = new HttpCookie("_ion_server_session", "abc123");

        HttpCookie back = gson.fromJson(gson.toJson(cookie), HttpCookie.class);

        assertEquals("abc123", back.getValue());
        // A null field must come back as null, not as an empty string.
        assertNull(back.getDomain());
        assertNull(back.getPath());
    }
}
