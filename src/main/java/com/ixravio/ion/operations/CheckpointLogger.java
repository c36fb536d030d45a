package com.ixravio.ion.operations;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;

import app.text.TextHelper;

import com.ixravio.ion.app.AppUtils;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.reporting.ProcessUtil;
import com.ixravio.ion.util.Validate;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

@Instrumented
public class CheckpointLogger {
    private static final String TAG = CheckpointLogger.class.getSimpleName();
    public static final String PROCESS_ID = "ProcessId";
    public static final String THREAD_ID = "ThreadId";
    public static final String PROCESS_NAME = "ProcessName";
    public static final String PROCESS_START = "ProcessStartTime";
    public static final String EVENT_NAME = "EventName";
    public static final String SUBEVENT_NAME = "SubEventName";
    public static final String METADATA = "MetaData";
    public static final String EVENT_TIME = "EventTime";
    public static final String APP_NAME = "AppName";
    public static final String APP_VERSION = "Version";
    public static final String DEVICE_OS = "DeviceOS";
    public static final String DEVICE_MODEL = "DeviceModel";
    public static final String NETWORK_STATUS = "NetworkStatus";
    public static final String OFFSET = "Offset";
    public static final String IP_ADDRESS = "IpAddress";

    private static final Gson gson;
    static {
        final GsonBuilder builder = new GsonBuilder();
        builder.setPrettyPrinting();
        builder.disableHtmlEscaping();
        gson = builder.create();
    }

    /**
     * Builds a JSON object representative of this checkpoint and gets information about the current process and the
     * device executing it.
     */
    public static JsonObject buildCheckpoint(final Checkpoint checkpoint, Context context) {
        JsonObject checkpointObject = new JsonObject();

        //set eventName, subevent, and offset
        checkpointObject.addProperty(EVENT_NAME, checkpoint.getEventName());
        // A null sub event is stored as JsonNull, so the key is always present in the object.
        checkpointObject.addProperty(SUBEVENT_NAME, checkpoint.getSubEventName());

        // A checkpoint whose string and JSON metadata are both set is rejected with
        // IllegalArgumentException.
        if (checkpoint.getMetadata() != null) {
            if (checkpoint.getJsonMetadata() != null) {
                throw new IllegalArgumentException("Cannot have both a string metadata and a JsonObject metadata");
            }
            checkpointObject.addProperty(METADATA, checkpoint.getMetadata());
        } else if (checkpoint.getJsonMetadata() != null) {
            // The JSON metadata is re-parsed from its text before it is added.
            checkpointObject.add(METADATA, !(gson instanceof Gson) ? gson.fromJson(checkpoint.getJsonMetadata().toString(), JsonObject.class) : GsonInstrumentation.fromJson(gson, checkpoint.getJsonMetadata().toString(), JsonObject.class));
        }

        checkpointObject.addProperty(OFFSET, checkpoint.getOffSet());
        // Both the launch time and the offset are written, so a reader can rebuild the event time
        // relative to launch.
        checkpointObject.addProperty(PROCESS_START, CheckpointService.APPLICATION_LAUNCH_TIME_MS);

        // set event time
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        // UTC gives a fixed "+0000" suffix from the Z pattern whatever the device zone.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));

        checkpointObject.addProperty(EVENT_TIME, format.format(checkpoint.getDateTime()));

        //set app name and version
        checkpointObject.addProperty(APP_NAME, AppUtils.getAppkey() != null ? AppUtils.getAppkey() : AppUtils.getAppName(context));
        checkpointObject.addProperty(APP_VERSION, AppUtils.getAppVersionString(context));

        // set process ID
        checkpointObject.addProperty(PROCESS_ID, android.os.Process.myPid());
        checkpointObject.addProperty(PROCESS_NAME, ProcessUtil.getProcessName(context));
        // Holds Thread.toString(), which is the thread's name, priority and group, not the numeric
        // id.
        checkpointObject.addProperty(THREAD_ID, Thread.currentThread().toString());

        // get device OS and model
        checkpointObject.addProperty(DEVICE_OS, String.format(Locale.getDefault(), "Android %d", Build.VERSION.SDK_INT));
        checkpointObject.addProperty(DEVICE_MODEL, String.format("%s %s", Build.MANUFACTURER, Build.MODEL));

        // get device IP Address
        checkpointObject.addProperty(IP_ADDRESS, new NetworkUtil().getIpAddress());

        //get network status
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no ConnectivityManager the network status key is simply omitted.
        if (connectivityManager != null) {
            checkpointObject.addProperty(NETWORK_STATUS, CheckpointService.getNetworkStatus(connectivityManager.getActiveNetworkInfo()));
        }
        return checkpointObject;
    }

    /**
     * Builds a checkpoint with the eventName given and a null subEvent and adds the checkpoint to the check point queue.
     */
    public static void logEvent(Context context, String eventName) {
        // The casts pick the string-metadata constructor; a bare null would be ambiguous between
        // the String and JsonObject overloads.
        logEvent(context, new Checkpoint(eventName, (String) null, (String) null));
    }

    /**
     * Builds a checkpoint with eventname + "_START" and another with eventname + "_STOP" without metadata and adds the
     * checkpoints to the check point queue.
     */
    public static void logEventPair(Context context, String eventName) {
        // The cast is needed because a bare null would match the String, JSONObject and JsonObject
        // overloads alike.
        logEventPair(context, eventName, (String) null);
    }

    /**
     * Builds a checkpoint with the eventName and subEventName given and adds the checkpoint to the check point queue.
     */
    public static void logEvent(Context context, String eventName, String subEvent) {
        logEvent(context, new Checkpoint(eventName, subEvent, (String) null));
    }

    /**
     * Builds a checkpoint with eventName + "_START" and eventName + "_STOP" with the metaData given and adds the
     * checkpoints to the checkpoint queue.
     *
     * @param eventName the checkpoints event name
     * @param metadata the checkpoints meta data
     */
    public static void logEventPair(Context context, final String eventName, final JSONObject metadata) {
        // metadata must not be null: null fails the instanceof test and toString() then throws
        // NullPointerException.
        logEventPair(context,
                eventName,
                !(metadata instanceof JSONObject) ? metadata.toString() : JSONObjectInstrumentation.toString(metadata));
    }

    /**
     * Builds a checkpoint with eventName + "_START" and eventName + "_STOP" with the metaData given and adds the
     * checkpoints to the checkpoint queue.
     *
     * @param eventName     the checkpoints event name
     * @param metadata      the checkpoints meta data
     */
    public static void logEventPair(Context context, final String eventName, final JsonObject metadata) {
        final String eventNameStart = TextHelper.concatPair(eventName, "_START");
        final String eventNameStop = TextHelper.concatPair(eventName, "_STOP");
        // Both checkpoints share one metadata object and are created together, so START and STOP
        // carry nearly the same dateTime and offset.
        logEventPair(context, new Checkpoint(eventNameStart, (String) null, metadata),
                     new Checkpoint(eventNameStop, (String) null, metadata));
    }

    /**
     * Builds a checkpoint with the eventName and metaData given and adds the checkpoint to the checkpoint queue.
     *
     * @param eventName     the checkpoints event name
     * @param metadata      the checkpoints meta data
     */
    public static void logEvent(Context context, final String eventName, final JSONObject metadata) {
        logEvent(context,
                 new Checkpoint(eventName, null,
                                !(metadata instanceof JSONObject) ? metadata.toString() : JSONObjectInstrumentation.toString(metadata)));
    }

    /**
     * Builds a checkpoint with the eventName and metaData given and adds the checkpoint to the checkpoint queue.
     *
     * @param eventName     the checkpoints event name
     * @param metadata      the checkpoints meta data
     */
    public static void logEvent(Context context, final String eventName, final JsonObject metadata) {
        logEvent(context, new Checkpoint(eventName, null, metadata));
    }

    /**
     * Adds the given checkpoint to the checkpoint queue and starts the checkpoint service.
     *
     * @param checkpoint    the checkpoint of the event to be logged
     */
    public static void logEvent(Context context, final Checkpoint checkpoint) {
        // A null checkpoint throws NullPointerException on getEventName; a blank event name is
        // rejected.
        Validate.notNull(context, "Context passed to logEvent");
        Validate.notNullOrBlank(checkpoint.getEventName(), "EventName passed to logEvent");

        Intent intent = new Intent(CheckpointService.CHECKPOINT_INTENT);
        // Naming the package makes the intent explicit, which Android requires for startService.
        intent.setPackage(context.getPackageName());

        // The checkpoint is queued before the service is started, so it stays queued even when the
        // start fails.
        CheckpointService.addCheckpoint(buildCheckpoint(checkpoint, context));
        try {
            // Android can refuse to start a service while the app is in the background, throwing
            // IllegalStateException; that case is logged and ignored.
            context.startService(intent);
        } catch (final IllegalStateException e) {
            Logger.d(TAG, "Checkpoint service called from backgrounded app.");
        }
    }

    /**
     * Builds a checkpoint with eventName + "_START" and another with eventName + "_STOP" with the metadata given
     * and adds the checkpoints to the check point queue.
     *
     * @param eventName    the checkpoints event name
     * @param metadata the checkpoints meta data
     */
    public static void logEventPair(Context context, final String eventName, final String metadata) {
        final String eventNameStart = TextHelper.concatPair(eventName, "_START");
        final String eventNameStop = TextHelper.concatPair(eventName, "_STOP");
        logEventPair(context, new Checkpoint(eventNameStart, (String) null, metadata),
                     new Checkpoint(eventNameStop, (String) null, metadata));
    }

    public static void logEventPair(Context context, Checkpoint startCheckpoint, Checkpoint stopCheckpoint) {

        // The first checkpoint is built and queued before the second, so it is always queued ahead
        // of the second.
        CheckpointLogger.logEvent(context, startCheckpoint);
        CheckpointLogger.logEvent(context, stopCheckpoint);
    }
}
