package com.ixravio.ion.gson;

import com.ixravio.ion.util.Validate;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.security.InvalidParameterException;
import java.util.Objects;

/**
 * Utility methods related to {@code Gson} parsing.
 */
public final class GsonUtils {

    /**
     * This class does not need to be instantiated.
     */
    private GsonUtils() {
        // NOP
    }

    /**
     * Get the string value of a certain element given a {@link JsonObject}. Returns null if
     * element is not found or if the value is explicitly null in the Object.
     *
     * @throws InvalidParameterException if object is a {@link JsonNull}.
     */
    public static String getAsString(JsonObject object, String memberName) {
        // The object must be non-null.
        Validate.notNull(object, "object");
        Objects.requireNonNull(object);
        if ((Object) object instanceof JsonNull)  {
            throw new InvalidParameterException("Cannot get string value for a null JsonObject");
        }
        // An absent member and an explicit JSON null both return null, so callers cannot tell them
        // apart. Other elements go through getAsString.
        JsonElement element = object.get(memberName);
        return element == null || JsonNull.INSTANCE.equals(element) ? null : element.getAsString();
    }
}
