package com.ixravio.ion.operations;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.operations.ArchiveCheckpointsRunnable;
import app.operations.RequeueCheckpointsRunnable;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.request.CernStringRequest;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonIntentService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * Keeps checkpoints in memory and uploads them in batches ({@code POST {base}/checkpoints}, a JSON array) each
 * time the service is started with {@link #CHECKPOINT_INTENT}. While the app is in the background, or when it
 * crashes, the pending checkpoints are archived to {@code checkpoints-<ms>.json} files in the files directory;
 * {@link #forceUploadArchive()} sends them again when the app comes back. A batch whose upload fails is
 * requeued.
 */
public class CheckpointService extends IonIntentService {

    private static final String TAG = CheckpointService.class.getSimpleName();

    /**
     * Action of the intent that starts an upload.
     */
    public static final String CHECKPOINT_INTENT = "com.ixravio.ion.operations.CHECKPOINT";

    /**
     * Wall-clock time of the launch: this class is loaded by the first checkpoint, in Application.onCreate.
     */
    public static final long APPLICATION_LAUNCH_TIME_MS = System.currentTimeMillis();

    /**
     * elapsedRealtime at the launch; checkpoint offsets are measured from it.
     */
    public static final long APPLICATION_LAUNCH_TIME_MARKER = SystemClock.elapsedRealtime();

    /**
     * Checkpoints sent in one request.
     */
    static final int BATCH_SIZE = 50;

    static final String ARCHIVE_PREFIX = "checkpoints-";
    static final String ARCHIVE_SUFFIX = ".json";

    /**
     * Path of the upload, after the base URL.
     */
    static final String CHECKPOINTS_PATH = "/checkpoints";

    /**
     * The queue; every access holds its lock.
     */
    private static final LinkedList<JsonObject> pendingCheckpoints = new LinkedList<>();

    /**
     * False from the moment the app goes to the background until an activity starts again; meanwhile nothing is
     * sent and what comes in is archived.
     */
    private static volatile boolean sendEnabled = true;

    /**
     * Set when the app comes to the foreground: the next run uploads the archived files.
     */
    private static volatile boolean archiveUploadPending = false;

    public CheckpointService() {
        super(TAG);
    }

    /**
     * Queues a checkpoint. Needs nothing but the queue: the first checkpoint is logged before the application
     * instance is set.
     */
    public static void addCheckpoint(final JsonObject checkpoint) {
        synchronized (pendingCheckpoints) {
            pendingCheckpoints.add(checkpoint);
        }
    }

    /**
     * The network state for the checkpoint and report fields, e.g. "WIFI CONNECTED"; "NONE" without an active
     * network.
     */
    public static String getNetworkStatus(final NetworkInfo networkInfo) {
        if (networkInfo == null) {
            return "NONE";
        }
        String type = networkInfo.getTypeName();
        return type != null ? type + " " + networkInfo.getState() : String.valueOf(networkInfo.getState());
    }

    /**
     * Stops sending and writes the pending checkpoints to an archive file on the calling thread, so that a crash
     * (IonExceptionReporter) has them on disk before the process dies.
     */
    public static void archivePendingCheckpoints(final Context context) {
        sendEnabled = false;
        ArchivePendingCheckpointsTask.archivePendingCheckpointsSynch(context.getFilesDir());
    }

    /**
     * Makes the next run upload the archive, and starts the service.
     */
    public static void forceUploadArchive() {
        archiveUploadPending = true;
        Context context = IonApplication.getInstance();
        if (context == null) {
            return;
        }
        Intent intent = new Intent(CHECKPOINT_INTENT);
        intent.setPackage(context.getPackageName());
        try {
            context.startService(intent);
        } catch (IllegalStateException e) {
            Logger.d(TAG, "Checkpoint service called from backgrounded app.");
        }
    }

    /**
     * The app is in the foreground: checkpoints are sent again.
     */
    public static void enableCheckpointSend() {
        sendEnabled = true;
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        Context context = getApplicationContext();
        if (!sendEnabled) {
            Logger.d(TAG, "App in background, archiving checkpoints instead of sending.");
            post(new ArchiveCheckpointsRunnable(context));
            return;
        }
        if (archiveUploadPending) {
            archiveUploadPending = false;
            loadArchive(getFilesDir());
        }
        String url = getUploadBaseUrl() + CHECKPOINTS_PATH;
        JsonArray batch;
        while ((batch = takeBatch()) != null) {
            Logger.d(TAG, "Sending " + batch.size() + " checkpoints to " + url);
            IonApplication.getInstance().getQueue().add(
                    newJsonPost(url, new CheckpointBatchListener(batch, context), batch.toString(), context));
        }
    }

    /**
     * The base URL of the uploads: the application's, or else the default production one.
     */
    String getUploadBaseUrl() {
        String baseUrl = getBaseUrl();
        return baseUrl != null ? baseUrl : IonSecurityRequestHelper.getDefaultBaseUrl(true);
    }

    /**
     * A POST of a JSON text through the app's request layer, answered with the response as a String.
     * The requests go to the application queue, not through addRequest: they must outlive this IntentService,
     * whose onDestroy cancels what it added.
     */
    static CernStringRequest newJsonPost(final String url, final CernResponseListener<CernResponse<String>> listener,
                                         final String json, final Context context) {
        return new CernStringRequest(Request.Method.POST, url, listener, json.getBytes(StandardCharsets.UTF_8), context) {
            @Override
            public String getBodyContentType() {
                return HTTP_CONTENT_TYPE_JSON + "; charset=" + DEFAULT_ENCODING;
            }
        };
    }

    static void post(final Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Removes up to BATCH_SIZE checkpoints from the front of the queue; null when it is empty.
     */
    private static JsonArray takeBatch() {
        synchronized (pendingCheckpoints) {
            if (pendingCheckpoints.isEmpty()) {
                return null;
            }
            JsonArray batch = new JsonArray();
            while (!pendingCheckpoints.isEmpty() && batch.size() < BATCH_SIZE) {
                batch.add(pendingCheckpoints.removeFirst());
            }
            return batch;
        }
    }

    /**
     * Removes every pending checkpoint; an empty array when there is none.
     */
    private static JsonArray takeAll() {
        synchronized (pendingCheckpoints) {
            JsonArray all = new JsonArray();
            for (JsonObject checkpoint : pendingCheckpoints) {
                all.add(checkpoint);
            }
            pendingCheckpoints.clear();
            return all;
        }
    }

    /**
     * Puts checkpoints back at the front of the queue, ahead of newer ones, in their order.
     */
    private static void requeue(final JsonArray checkpoints) {
        synchronized (pendingCheckpoints) {
            for (int i = checkpoints.size() - 1; i >= 0; i--) {
                JsonElement checkpoint = checkpoints.get(i);
                if (checkpoint.isJsonObject()) {
                    pendingCheckpoints.addFirst(checkpoint.getAsJsonObject());
                }
            }
        }
    }

    /**
     * Moves the archived checkpoints, oldest file first, to the front of the queue and deletes the files.
     */
    private static void loadArchive(final File filesDir) {
        File[] files = filesDir.listFiles((dir, name) -> name.startsWith(ARCHIVE_PREFIX) && name.endsWith(ARCHIVE_SUFFIX));
        if (files == null || files.length == 0) {
            return;
        }
        Arrays.sort(files);
        JsonArray archived = new JsonArray();
        for (File file : files) {
            try {
                archived.addAll(JsonParser.parseString(FileUtils.readFileToString(file, StandardCharsets.UTF_8)).getAsJsonArray());
            } catch (IOException | RuntimeException e) {
                Logger.e(TAG, "Dropping unreadable checkpoint archive " + file.getName(), e);
            }
            if (!file.delete()) {
                Logger.w(TAG, "Could not delete checkpoint archive " + file.getName());
            }
        }
        Logger.d(TAG, "Loaded " + archived.size() + " archived checkpoints");
        requeue(archived);
    }

    /**
     * Result of one batch upload: a failure puts the batch back in the queue, and archives it again when the app
     * has gone to the background meanwhile.
     */
    static class CheckpointBatchListener extends CernResponseListenerImpl<CernResponse<String>> {
        private final JsonArray batch;
        private final Context context;

        CheckpointBatchListener(final JsonArray batch, final Context context) {
            this.batch = batch;
            this.context = context;
        }

        @Override
        public void onResponse(final CernResponse<String> response) {
            if (response.statusCode == 200 || response.statusCode == 204) {
                Logger.d(TAG, "checkpoint batch success");
            } else {
                requeueBatch();
            }
        }

        @Override
        public void onNoContent(final CernResponse<String> response) {
            Logger.d(TAG, "checkpoint batch success");
        }

        @Override
        public void onErrorResponse(final VolleyError error) {
            Logger.w(TAG, "checkpoint batch failed", error);
            requeueBatch();
        }

        private void requeueBatch() {
            post(new RequeueCheckpointsRunnable(batch));
            if (!sendEnabled) {
                post(new ArchiveCheckpointsRunnable(context));
            }
        }
    }

    /**
     * Writes the pending checkpoints to an archive file.
     */
    public static class ArchivePendingCheckpointsTask extends AsyncTask<Void, Void, Void> {
        private final File filesDir;

        public ArchivePendingCheckpointsTask(final File filesDir) {
            this.filesDir = filesDir;
        }

        @Override
        protected Void doInBackground(final Void... voids) {
            archivePendingCheckpointsSynch(filesDir);
            return null;
        }

        /**
         * Moves the queue into {@code filesDir/checkpoints-<ms>.json} (a JSON array) on the calling thread. The
         * file is written under a temporary name and renamed, so a reader never sees half of it. When writing
         * fails the checkpoints go back to the queue.
         */
        public static synchronized void archivePendingCheckpointsSynch(final File filesDir) {
            JsonArray checkpoints = takeAll();
            if (checkpoints.size() == 0) {
                return;
            }
            long now = System.currentTimeMillis();
            File file = new File(filesDir, ARCHIVE_PREFIX + now + ARCHIVE_SUFFIX);
            while (file.exists()) {
                now++;
                file = new File(filesDir, ARCHIVE_PREFIX + now + ARCHIVE_SUFFIX);
            }
            File temp = new File(filesDir, file.getName() + ".tmp");
            try {
                FileUtils.writeStringToFile(temp, checkpoints.toString(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                Logger.e(TAG, "Could not archive checkpoints", e);
                temp.delete();
                requeue(checkpoints);
                return;
            }
            if (!temp.renameTo(file)) {
                Logger.e(TAG, "Could not archive checkpoints: rename of " + temp.getName() + " failed");
                temp.delete();
                requeue(checkpoints);
                return;
            }
            Logger.d(TAG, "Archived " + checkpoints.size() + " checkpoints to " + file.getName());
        }
    }

    /**
     * Puts a batch whose upload failed back at the front of the queue.
     */
    public static class RequeueCheckpointsTask extends AsyncTask<JsonArray, Void, Void> {

        @Override
        protected Void doInBackground(final JsonArray... batches) {
            for (int i = batches.length - 1; i >= 0; i--) {
                requeue(batches[i]);
            }
            return null;
        }
    }
}
