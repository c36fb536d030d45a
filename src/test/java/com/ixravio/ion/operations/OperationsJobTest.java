package com.ixravio.ion.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.testing.AppTest;
import com.ixravio.ion.testing.Flows;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import standin.SignInServer;

/**
 * Checkpoints and error reports: what the running app logs reaches the server; what it cannot send waits in
 * files until the next start; a crash is written down at once and sent by the next flush.
 */
public class OperationsJobTest extends AppTest {

    @Before
    public void reporterOfThisApp() {
        // The default handler is JVM-wide: the first app of this JVM installed its reporter, later ones keep it.
        Thread.setDefaultUncaughtExceptionHandler(IonApplication.getInstance().reporter);
    }

    @Test
    public void checkpointsOfTheRunningAppReachTheServer() {
        driver.launch();
        driver.runServices();

        driver.waitUntil("the launch checkpoints on the server", () -> events().containsAll(List.of("APP_WILL_LAUNCH", "START_APPLICATION")));
    }

    @Test
    public void checkpointsWaitInFilesWhileOfflineAndGoOutAtTheNextStart() throws Exception {
        server.stop();
        driver.launch();
        driver.runServices();
        driver.finishAll();   // the user leaves the app
        driver.waitUntil("the checkpoints archived", () -> archived("checkpoints-").contains("START_APPLICATION"));

        server = SignInServer.start();
        driver.launch();
        driver.runServices();
        driver.waitUntil("the archived checkpoints on the server", () -> events().contains("START_APPLICATION"));
        assertEquals("", archived("checkpoints-"));
    }

    @Test
    public void aReportThatCannotBeSentIsKeptForTheNextFlush() throws Exception {
        server.stop();
        driver.launch();
        IonAuthnRemoteErrorLog log = new IonAuthnRemoteErrorLog();
        log.report(IonApplication.getInstance(), "tenant store unreadable");
        driver.runServices();
        driver.waitUntil("the report archived", () -> archived("report-").contains("tenant store unreadable"));
        log.flush(IonApplication.getInstance());
        driver.runServices();   // the upload fails: written back
        driver.waitUntil("the report archived again", () -> archived("report-").contains("tenant store unreadable"));

        server = SignInServer.start();
        log.flush(IonApplication.getInstance());
        driver.runServices();
        driver.waitUntil("the report on the server", () -> server.reports().size() == 1);
        assertEquals("", archived("report-"));
    }

    @Test
    public void crashIsArchivedAtOnceAndSentByTheNextFlush() throws Exception {
        driver.launch();
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        worker.start();
        worker.join();

        String report = archived("report-");
        assertTrue(report, report.contains("\"CrashReport\"") && report.contains("java.lang.IllegalStateException: boom"));
        assertEquals(0, server.reports().size());

        Flows.signedIn(driver, browser, "CLINIC-OPEN", "alice", "alice-pass");   // a login flushes the reports
        driver.runServices();
        driver.waitUntil("the crash report on the server", () -> server.reports().size() == 1);
        JsonObject general = ((JsonArray) server.reports().get(0)).get(0).getAsJsonObject();
        assertEquals("CrashReport", general.get("MessageType").getAsString());
        assertEquals("boom", general.get("ExceptionReason").getAsString());
        assertEquals("", archived("report-"));
    }

    /** The text of the app's archive files with the given prefix, "" when there are none. */
    private static String archived(String prefix) {
        StringBuilder text = new StringBuilder();
        File[] files = IonApplication.getInstance().getFilesDir().listFiles((dir, name) -> name.startsWith(prefix));
        try {
            for (File file : files == null ? new File[0] : files) {
                text.append(FileUtils.readFileToString(file, StandardCharsets.UTF_8));
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        return text.toString();
    }
}
