/*
 * Lets Gson build a JSMessage that tolerates null: a JSON null or missing element becomes an empty
 * message.
 */
package com.ixravio.ion.webview;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class NullSafeJSMessageDeserializer implements JsonDeserializer<JSMessage> {

    @Override
    public JSMessage deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // Any other element must be a JSON object, or getAsJsonObject throws.
        return json instanceof JsonNull || json == null ? new JSMessage() : new JSMessage(json.getAsJsonObject());
    }
}
