/*
 * Builds JSON error and crash reports and either hands them to the reporting service or writes
 * them to disk. Each public report method funnels into createAndSendReport, which calls
 * createReport to gather app, device, network, thread, stack trace, in-app debug log and logcat
 * data. Non-crash reports go through reportData, which archives the JSON and then starts the
 * service with an explicit intent. Crash reports are archived synchronously into the app's files
 * directory and start no service. The WebView version is static state, shared by every instance
 * and set through setWebViewVersion.
 */
package com.ixravio.ion.operations;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.ixravio.ion.app.AppUtils;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.reporting.ProcessUtil;
import com.ixravio.ion.util.Validate;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import shell.process.stream.ProcessStreamDrainer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Top level interface for reporting exceptions.
 */
@Instrumented
public class RemoteErrorLog {

    /**
     * Util class identifier
     */
    private static final String TAG = RemoteErrorLog.class.getSimpleName();

    /**
     * Build date time format.
     */
    private static final String APP_BUILD_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    /**
     * Spaces to replace tabs of the stack trace fot making it readable
     */
    private static final String TAB_AS_SPACES = "  ";//Two spaces for a tab

    /**
     * The WebView version.
     */
    private static String webViewVersion = "None Available";

    /**
     * One Gson per instance, reused for both the crash and non-crash serialization paths.
     */
    private final Gson gson;

    /**
     * Pretty printing puts each field and array entry on its own line, and disabling HTML escaping
     * keeps characters such as < and = literal in stack traces and log lines.
     */
    public RemoteErrorLog() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setPrettyPrinting();
        gsonBuilder.disableHtmlEscaping();
        gson = gsonBuilder.create();
    }

    /**
     * Set the WebView version.
     * @param versionString the version string.
     */
    public static void setWebViewVersion(String versionString) {
        // Rejects null or blank input, so the stored version is never emptied and keeps its
        // default until a real value arrives.
        Validate.notNullOrBlank(versionString, "versionString");
        webViewVersion = versionString;
    }

    /**
     * Add the strings to the array, split into multiple lines if necessary and remove control characters like tab and next line
     */
    private static void addLineWithoutControlCharacters(JsonArray array, String line) {
        // Each tab becomes two spaces, so "\tat Foo" is stored as "  at Foo".
        line = line.replaceAll("\t", TAB_AS_SPACES);// Replace tabs with spaces

        // Any run of CR, LF or form feed splits the text, so "a\r\nb" gives "a" and "b". A leading
        // break yields an empty first entry, while trailing breaks add nothing.
        String[] subStringArr = line.split("[\\n\\r\\f]+");// Split into multiple lines
        for (String subString : subStringArr) {
            array.add(new JsonPrimitive(subString));
        }
    }

    /**
     * Applies the tab and line-break cleanup to each string in turn, so one source line may add
     * several array entries.
     */
    private static void addLinesWithoutControlCharacters(JsonArray array, Collection<String> subStringList) {
        for (String line : subStringList) {
            addLineWithoutControlCharacters(array, line);
        }
    }

    /**
     * Non-crash reports reach this method with isCrash false, and reportCrash passes true.
     */
    private void createAndSendReport(Context ctx, String category, Thread callingThread, Throwable throwable, boolean isCrash) {
        Logger.v(TAG, "createAndSendReport start");
        JsonArray messageBody = createReport(ctx, category, callingThread, throwable, isCrash);
        // A crash report is written to disk on the calling thread, and no service is started.
        if (isCrash) {
            File filesDir = ctx.getFilesDir();
            Gson gson = this.gson;
            // Serializes through the instrumentation helper wrapping the shared Gson.
            String data = !(gson instanceof Gson) ? gson.toJson(messageBody) : GsonInstrumentation.toJson(gson, messageBody);
            ReportingService.ArchiveReportTask.archiveReportSynch(filesDir, data);
        } else {
            // Non-crash reports take the archive-then-start-service path.
            reportData(ctx, messageBody);
        }
        Logger.v(TAG, "createAndSendReport finish");
    }

    /**
     * Returns a one-element array whose single element is an array of four objects: general
     * values, "StackTrace", "DebugStatements" and "LogcatStatements". Each call does blocking
     * work, because it waits for a logcat subprocess to finish.
     */
    @SuppressLint("HardwareIds")
    public JsonArray createReport(Context ctx, String category, Thread callingThread, Throwable throwable, boolean isCrash) {
        JsonArray reportData = new JsonArray();

        JsonObject generalValues = new JsonObject();
        reportData.add(generalValues);
        generalValues.addProperty(APP_VERSION, AppUtils.getAppVersionString(ctx));
        if (isCrash) {
            generalValues.addProperty(CRASHREPORT_VERSION, CRASH_REPORT_VERSION);
            generalValues.addProperty(MESSAGE_TYPE, "CrashReport");
        } else {
            generalValues.addProperty(MESSAGE_TYPE, "ErrorReport");
        }

        // Falls back to the throwable's message, then to "", so report(ctx, null) gives an empty
        // ExceptionReason.
        if (category == null) {
            category = (throwable != null && throwable.getMessage() != null) ? throwable.getMessage() : "";
        }
        generalValues.addProperty(EXCEPTION_REASON, category);

        String deviceModel = String.format("%s %s", Build.MANUFACTURER, Build.MODEL);
        generalValues.addProperty(DEVICE_MODEL, deviceModel);

        generalValues.addProperty(BUILD_DATE_TIME, AppUtils.getBuildDate(ctx));

        // Combines the build user, hardware serial and product name. The serial read is the reason
        // for the HardwareIds suppression.
        String deviceName = String.format("%s %s %s", Build.USER, Build.SERIAL, Build.PRODUCT);
        generalValues.addProperty(DEVICE_NAME, deviceName);
        // Records the API level rather than a release name, for example "Android 28".
        String androidVersion = String.format(Locale.getDefault(), "Android %d", Build.VERSION.SDK_INT);
        generalValues.addProperty(DEVICE_OS, androidVersion);
        generalValues.addProperty(APP_NAME, AppUtils.getAppName(ctx));
        generalValues.addProperty(IP_ADDRESS, new NetworkUtil().getIpAddress());
        generalValues.addProperty(PROCESS_ID, ProcessUtil.getProcessName(ctx));
        // The thread the report is made for; without one, the thread running this method.
        generalValues.addProperty(THREAD_ID, (callingThread != null ? callingThread : Thread.currentThread()).toString());
        generalValues.addProperty(WEBVIEW_VERSION, webViewVersion);

        // A fresh random UUID on every call, so two reports of the same error still get distinct
        // identifiers.
        generalValues.addProperty(EVENT_ID, UUID.randomUUID().toString());

        ConnectivityManager connMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // NetworkStatus is left out entirely when no connectivity service is available.
        if (connMgr != null) {
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            generalValues.addProperty(NETWORK_STATUS, CheckpointService.getNetworkStatus(networkInfo));
        }

        long now = new Date().getTime();
        // The zone is written as an offset such as +0000, and the default locale shapes how digits
        // are formatted.
        String timeStamp = new SimpleDateFormat(APP_BUILD_DATE_FORMAT, Locale.getDefault()).format(now);
        generalValues.addProperty(TIME_STAMP, timeStamp);

        JsonObject stackTraceHolder = new JsonObject();
        reportData.add(stackTraceHolder);
        JsonArray stackTrace = new JsonArray();
        stackTraceHolder.add("StackTrace", stackTrace);
        // Get the stack trace.
        if (throwable != null) {
            // ExceptionName appears only when a throwable was supplied.
            generalValues.addProperty(EXCEPTION_NAME, throwable.getClass().getName());
            String stackTraceString = Log.getStackTraceString(throwable);

            // Remove non-printable characters.
            addLineWithoutControlCharacters(stackTrace, stackTraceString);
        } else {
            // Without a throwable, the current thread's stack is recorded instead, including this
            // method's own frames. These element strings skip the tab and line-break cleanup.
            StackTraceElement[] elements = Thread.currentThread().getStackTrace();
            for (StackTraceElement e : elements) {
                JsonPrimitive primitive = new JsonPrimitive(e.toString());
                stackTrace.add(primitive);
            }
        }

        JsonObject logHolder = new JsonObject();
        reportData.add(logHolder);
        // Takes the logger's buffered in-app entries at debug level and above.
        List<String> logs = Logger.getLogs(Log.DEBUG);
        JsonArray collectedLogs = new JsonArray();
        addLinesWithoutControlCharacters(collectedLogs, logs);
        logHolder.add("DebugStatements", collectedLogs);

        JsonObject logcatHolder = new JsonObject();
        reportData.add(logcatHolder);
        JsonArray logcatLog = new JsonArray();
        logcatHolder.add("LogcatStatements", logcatLog);

        ArrayList<String> cmdList = new ArrayList<>();
        cmdList.add("logcat");
        int maxReadCount = 100;
        // Builds the command "logcat -t 100 -v time", which dumps the most recent 100 lines with
        // timestamps and then exits, so the read loop below terminates.
        ArrayList<String> optionList = new ArrayList<>(Arrays.asList("-t", Integer.toString(maxReadCount), "-v", "time"));
        LinkedList<String> logcatCollector = new LinkedList<>();
        cmdList.addAll(optionList);
        BufferedReader bufferedReader = null;
        try {
            java.lang.Process process = Runtime.getRuntime().exec(cmdList.toArray(new String[0]));
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()), 8192);
            Logger.v("LogCatCollector", "Retrieving logcat output...");
            // ProcessStreamDrainer runs on its own thread while this thread reads the subprocess's
            // standard output.
            new Thread(new ProcessStreamDrainer(process)).start();
            String line;
            // Lines are buffered first and only added after the reader closes. If exec fails, the
            // IOException is only logged and the logcat array stays empty.
            while ((line = bufferedReader.readLine()) != null) {
                logcatCollector.add(line);
            }
        } catch (IOException e) {
            Logger.e("LogCatCollector", "collectLogCat could not retrieve data.", e);
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    Logger.e("LogCatCollector", "Error closing reader: ", e);
                }
            }
        }

        addLinesWithoutControlCharacters(logcatLog, logcatCollector);

        // Wraps the report in an outer array, which is the shape reportData expects.
        JsonArray messages = new JsonArray();
        messages.add(reportData);

        return messages;
    }

    /**
     * Archives nothing and only starts the reporting service.
     */
    public void flush(Context ctx) {
        Logger.i(TAG, "flush");

        reportData(ctx, null);
    }

    /**
     * Report the message.
     *
     * @param ctx          the Application context.
     * @param errorMessage the message to report.
     */
    public void report(Context ctx, String errorMessage) {
        createAndSendReport(ctx, errorMessage, null, null, false);
    }

    /**
     * Report the message and thrown exception.
     *
     * @param ctx          the Application context.
     * @param errorMessage the message to report.
     * @param offending    the thrown exception to report.
     */
    public void report(Context ctx, String errorMessage, Throwable offending) {
        createAndSendReport(ctx, errorMessage, null, offending, false);
    }

    /**
     * Uses the fixed reason "IonExceptionReporter" and the given thread's name in ThreadId.
     */
    public void report(Context ctx, Thread callingThread, Throwable offending) {
        createAndSendReport(ctx, "IonExceptionReporter", callingThread, offending, false);
    }

    /**
     * Unlike report, goes through the synchronous archive path and never starts the service.
     */
    public void reportCrash(Context ctx, String errorMessage, Throwable offending) {
        createAndSendReport(ctx, errorMessage, null, offending, true);
    }

    public void reportCrash(Context ctx, String errorMessage, Thread callingThread, Throwable offending) {
        createAndSendReport(ctx, errorMessage, callingThread, offending, true);
    }

    /**
     * Accepts a null or empty array, in which case nothing is archived but the service is still
     * started.
     */
    public void reportData(Context ctx, JsonArray messages) {
        Logger.v(TAG, "reportData start");
        Intent intent = new Intent(ReportingService.REPORT_INTENT);

        // The report is archived before the service starts.
        if (messages != null && messages.size() > 0) {
            String body;
            Gson gson = this.gson;
            body = !(gson instanceof Gson) ? gson.toJson(messages) : GsonInstrumentation.toJson(gson, messages);
            ReportingService.archiveReport(ctx, body);
        }

        // Limits the intent to this app's own package, so the reporting service is resolved only
        // within it.
        intent.setPackage(ctx.getPackageName());
        try {
            ctx.startService(intent);
        } catch (IllegalStateException e) {
            Logger.d(TAG, "Reporting service called from backgrounded app.");
        }

        Logger.v(TAG, "reportData finish");
    }

    /**
     * The time stamp of the report
     */
    public static final String TIME_STAMP = "TimeStamp";
    /**
     * Name of the application
     */
    public static final String APP_NAME = "AppName";
    /**
     * Optional: IP Address
     */
    public static final String IP_ADDRESS = "IpAddress";
    /**
     * Optional: PID
     */
    public static final String PROCESS_ID = "PID";
    /**
     * Optional: Unique identifier of the thread which caused the exception
     */
    public static final String THREAD_ID = "ThreadId";
    /**
     * Optional: WebView version
     */
    public static final String WEBVIEW_VERSION = "WebviewVersion";
    /**
     * Random per-report identifier, filled in by createReport.
     */
    public static final String EVENT_ID = "EventIdentifier";
    /**
     * Application Version
     */
    public static final String APP_VERSION = "AppVersion";
    /**
     * Human-readable reason for the exception
     */
    public static final String EXCEPTION_REASON = "ExceptionReason";
    /**
     * The device Model
     */
    public static final String DEVICE_MODEL = "DeviceModel";
    /**
     * Identification of the device
     */
    public static final String DEVICE_NAME = "DeviceName";
    /**
     * The OS Version
     */
    public static final String DEVICE_OS = "DeviceOS";
    /**
     * The type of the report message
     */
    public static final String MESSAGE_TYPE = "MessageType";
    /**
     * The system Build Date/time.
     */
    public static final String BUILD_DATE_TIME = "BuildDateTime";
    /**
     * The version of our Crash Reporting format
     */
    public static final String CRASHREPORT_VERSION = "CrashReportVersion";
    /**
     * The network status
     */
    public static final String NETWORK_STATUS = "NetworkStatus";
    /**
     * Optional: Any custom exception type
     */
    public static final String EXCEPTION_NAME = "ExceptionName";

    /**
     * The CrashReport format version.
     */
    private static final String CRASH_REPORT_VERSION = "2.1";
}
