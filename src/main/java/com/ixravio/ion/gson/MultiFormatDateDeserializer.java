package com.ixravio.ion.gson;

import app.text.TextHelper;

import com.ixravio.ion.log.Logger;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * This class provides common date formats to deserialize from.
 */
public class MultiFormatDateDeserializer implements JsonDeserializer<Date> {

    private static final String TAG = MultiFormatDateDeserializer.class.getSimpleName();

    /**
     * The date formats that this deserializer can handle.
     */
    private static final String[] DATE_FORMATS = new String[] {
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "yyyy-MM-dd"
            };

    /**
     * Deserialize the {@code element}.
     *
     * @throws JsonParseException if the element cannot be parsed using either of the default date formats for this
     * deserializer, {@link #DATE_FORMATS}.
     */
    @Override
    public Date deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws
            JsonParseException {
        // Formats are tried in array order, so the full timestamp wins over the bare date. A new
        // SimpleDateFormat is built per attempt because the class is not thread-safe. Locale.US
        // keeps parsing independent of the device locale.
        final String text = element.getAsString();
        for (String format : DATE_FORMATS) {
            DateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
            try {
                // A format matches only the whole text. For example "2020-01-05T10:00:00" has no
                // millis, so it fails the first format, and the second, which would stop after the
                // date and drop the time, fails too.
                final ParsePosition position = new ParsePosition(0);
                final Date date = dateFormat.parse(text, position);
                if (date == null || position.getIndex() != text.length()) {
                    throw new ParseException(text, position.getIndex());
                }
                return date;
            } catch (ParseException e) {
                Logger.i(TAG, "Parse exception on date", e);
            }
        }
        // A failure on every format ends here, and the message lists the accepted patterns.
        throw new JsonParseException(TextHelper.newBuilder("Date unable to be parsed: \"")
                .append(element.getAsString())
                .append("\". Supported formats: " + Arrays.toString(DATE_FORMATS))
                .toString()
        );
    }

}
