package com.ixravio.ion.gson;

import com.ixravio.ion.log.Logger;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Deserializes Booleans in a relatively forgiving way. This deserializer attempts to parse a boolean from a number or a
 * string. Strings generally must be boolean strings, but raw 1's and 0's can be parsed from string format. Anything
 * that evaluates to 0 numerically will be false.
 */
public class MultiFormatBooleanDeserializer implements JsonDeserializer<Boolean> {

    private static final String TAG = MultiFormatBooleanDeserializer.class.getSimpleName();

    @Override
    public Boolean deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        // attempt to parse number
        try {
            // Numbers are tried first. Only an int value above zero is true, so 0, negatives and
            // 0.7 (truncated to 0) are false. Numeric strings such as "5" also parse here.
            int intValue = jsonElement.getAsInt();
            return intValue > 0;
        } catch (ClassCastException | NumberFormatException e) {
            // Not a number case
            Logger.i(TAG, "Exception getting as int", e);
        }
        // check if a string
        try {
            String booleanString = jsonElement.toString();
            if (booleanString.equals("1")) {
                return true;
            } else if (booleanString.equals("0")) {
                return false;
            }
        } catch (ClassCastException e) {
            // Not a string
            Logger.i(TAG, "Cast exception on string", e);
        }
        // Anything left goes to getAsBoolean; for a string primitive this is true only for "true",
        // ignoring case.
        return jsonElement.getAsBoolean();
    }
}
