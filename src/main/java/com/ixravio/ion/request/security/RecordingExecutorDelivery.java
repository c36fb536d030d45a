package com.ixravio.ion.request.security;

import android.os.Handler;

import com.android.volley.AuthFailureError;
import com.android.volley.ExecutorDelivery;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.request.CernResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * A delivery that records each request/response exchange as files before delivering it (debug traffic recording).
 * The layout is described in {@link ResponseRecord}; {@link DiskNetwork} plays the recordings back in mock mode.
 * Exchanges without a network response (e.g. no connection) are not recorded. A recording that cannot be written
 * is only logged; delivery goes on.
 */
public class RecordingExecutorDelivery extends ExecutorDelivery {
    private static final String TAG = RecordingExecutorDelivery.class.getSimpleName();

    private final String recordsDirectory;

    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    /**
     * @param handler          the handler callbacks are posted to
     * @param recordsDirectory the directory the recordings are written under
     */
    public RecordingExecutorDelivery(final Handler handler, final String recordsDirectory) {
        super(handler);
        this.recordsDirectory = recordsDirectory;
    }

    /**
     * Records the response, then delivers it. Volley calls this on its network and cache threads.
     */
    @Override
    public void postResponse(final Request<?> request, final Response<?> response, final Runnable runnable) {
        NetworkResponse networkResponse = null;
        if (response.result instanceof CernResponse) {
            networkResponse = ((CernResponse<?>) response.result).response;
        }
        if (networkResponse != null) {
            record(request, networkResponse);
        } else if (response.cacheEntry != null) {
            record(request, new NetworkResponse(200, response.cacheEntry.data, response.cacheEntry.responseHeaders, false));
        } else {
            Logger.d(TAG, "No response data to record for " + request.getUrl());
        }
        super.postResponse(request, response, runnable);
    }

    /**
     * Records the error response, if there is one, then delivers the error.
     */
    @Override
    public void postError(final Request<?> request, final VolleyError error) {
        if (error != null && error.networkResponse != null) {
            record(request, error.networkResponse);
        } else {
            Logger.d(TAG, "No response to record for the error of " + request.getUrl());
        }
        super.postError(request, error);
    }

    private void record(final Request<?> request, final NetworkResponse networkResponse) {
        final File recordFile = ResponseRecord.getRecordFile(recordsDirectory, request);
        try {
            final File directory = recordFile.getParentFile();
            if (directory != null && !directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Could not create " + directory);
            }

            final ResponseRecord record = new ResponseRecord();
            record.method = ResponseRecord.getMethodName(request.getMethod());
            record.url = request.getUrl();
            record.requestHeaders = new HashMap<>(request.getHeaders());
            record.statusCode = networkResponse.statusCode;
            record.responseHeaders = networkResponse.headers == null
                    ? new HashMap<String, String>() : new HashMap<>(networkResponse.headers);
            record.networkTimeMs = networkResponse.networkTimeMs;

            final byte[] requestBody = request.getBody();
            final File requestFile = new File(recordFile.getPath() + ResponseRecord.REQUEST_EXTENSION);
            if (requestBody != null) {
                write(requestFile, requestBody);
            } else if (requestFile.exists() && !requestFile.delete()) {
                Logger.w(TAG, "Could not delete the old " + requestFile);
            }
            write(new File(recordFile.getPath() + ResponseRecord.REPLY_EXTENSION),
                    networkResponse.data == null ? new byte[0] : networkResponse.data);
            // The record file last, so a complete record always has its body files.
            write(recordFile, gson.toJson(record).getBytes(StandardCharsets.UTF_8));
            Logger.d(TAG, "Recorded " + record.method + " " + record.url + " (" + record.statusCode + ") to " + recordFile);
        } catch (IOException | AuthFailureError e) {
            Logger.w(TAG, "Could not record " + request.getUrl() + " to " + recordFile, e);
        }
    }

    private static void write(final File file, final byte[] data) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }
}
