/*
 * Exercises the static Logger directly, with a plain Application and no app flows. It covers the
 * bounded buffer of formatted lines, filtering by level, and fan-out to registered LogHandlers.
 * The buffer is static and outlives a test, so it is cleared after each test.
 */
package com.ixravio.ion.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Log;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The in-memory log that error reports carry: the last 100 lines, by level, and the handlers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoggerTest {

    @After
    public void clear() {
        Logger.resetLogs();
    }

    @Test
    public void keepsTheLastHundredLinesAndFiltersByLevel() {
        // Starts from an empty buffer whatever was logged earlier in this JVM, so the counts below
        // are exact.
        Logger.resetLogs();
        for (int i = 1; i <= 100; i++) {
            Logger.v("Loop", "line " + i);
        }
        Logger.e("Upload", "failed", new IllegalStateException("bad state"));
        Logger.d(null, "dropped");

        List<String> all = Logger.getLogs();
        assertEquals(100, all.size());
        assertTrue(all.get(0), all.get(0).contains(" V/ Loop (") && all.get(0).endsWith(" line 2 "));
        List<String> errors = Logger.getLogs(Log.ERROR);
        assertEquals(1, errors.size());
        String error = errors.get(0);
        // The expected line format is a timestamp, one non-space field, "E/", the tag, a padded
        // number in brackets, the thread and its details, the message, and then the stack trace on
        // the following lines.
        assertTrue(error, error.matches("(?s)\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} \\S+ E/ Upload \\( *\\d+\\): "
                + "Thread-\\d+\\[[^,]+,\\d+,[^\\]]*\\]  failed \njava.lang.IllegalStateException: bad state\n.*"));
    }

    @Test
    public void everyHandlerGetsTheMessageEvenWhenAnotherThrows() {
        List<String> got = new ArrayList<>();
        // The throwing handler is registered first, so the collecting handler's entry proves that
        // one handler's exception does not stop delivery to the next.
        LogHandler failing = (priority, tag, message, t) -> {
            throw new IllegalStateException("handler broke");
        };
        LogHandler collecting = (priority, tag, message, t) -> got.add(priority + " " + tag + " " + message);
        Logger.registerLogHandler(failing);
        Logger.registerLogHandler(collecting);

        Logger.w("Net", "slow");
        // After unregistering, the info line "after" must not reach got, which leaves only the
        // WARN entry.
        Logger.unregisterLogHandler(collecting);
        Logger.i("Net", "after");

        assertEquals(List.of(Log.WARN + " Net slow"), got);
    }
}
