/*
 * Registers MultiFormatDateDeserializer for Date on a Gson instance and reads three JSON strings
 * through it: a timestamp with a numeric offset, a bare date, and a timestamp ending in Z.
 */
package com.ixravio.ion.gson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Dates read from JSON: a full timestamp or a bare date; any other text is refused. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MultiFormatDateDeserializerTest {
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Date.class, new MultiFormatDateDeserializer())
            .create();

    @Test
    public void readsATimestampOrADateAndRefusesATimestampItCannotReadWhole() throws Exception {
        // 1578218400000 ms is 2020-01-05 10:00 UTC (1577836800000 for Jan 1, plus four days and
        // ten hours), so the +0000 offset is applied regardless of the JVM's default zone.
        assertEquals(1578218400000L, gson.fromJson("\"2020-01-05T10:00:00.000+0000\"", Date.class).getTime());
        // SimpleDateFormat parses in the default time zone, so the bare date is expected as local
        // midnight, not UTC midnight.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse("2020-01-05"),
                gson.fromJson("\"2020-01-05\"", Date.class));

        // A literal Z where a numeric offset belongs must fail with JsonParseException rather than
        // yield a partly read date.
        assertThrows(JsonParseException.class, () -> gson.fromJson("\"2020-01-05T10:00:00Z\"", Date.class));
    }
}
