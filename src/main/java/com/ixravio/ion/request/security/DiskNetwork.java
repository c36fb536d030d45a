package com.ixravio.ion.request.security;

import com.android.volley.AuthFailureError;
import com.android.volley.ClientError;
import com.android.volley.Header;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.ixravio.ion.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A {@link Network} that answers requests from the exchanges {@link RecordingExecutorDelivery} recorded (mock mode),
 * without any server. The record is looked up by URL path, method and query (see {@link ResponseRecord}); when
 * there is none for the query, any record of the method on that path is used. The host is ignored.
 * <p>
 * Statuses are reported as {@link com.android.volley.toolbox.BasicNetwork} does: 2xx is a response, 401/403 an
 * {@link AuthFailureError}, other 4xx a {@link ClientError}, anything else a {@link ServerError}. A request that
 * was never recorded gets a 404.
 */
public class DiskNetwork implements Network {
    private static final String TAG = DiskNetwork.class.getSimpleName();

    private final String recordsDirectory;

    private final Gson gson = new Gson();

    /**
     * @param recordsDirectory the directory the recordings were written under
     */
    public DiskNetwork(final String recordsDirectory) {
        this.recordsDirectory = recordsDirectory;
    }

    @Override
    public NetworkResponse performRequest(final Request<?> request) throws VolleyError {
        final long start = System.currentTimeMillis();
        final File recordFile = findRecordFile(request);
        if (recordFile == null) {
            Logger.w(TAG, "No recorded response for " + ResponseRecord.getMethodName(request.getMethod()) + " "
                    + request.getUrl());
            throw new ClientError(new NetworkResponse(404, new byte[0], false,
                    System.currentTimeMillis() - start, Collections.<Header>emptyList()));
        }

        final ResponseRecord record;
        final byte[] data;
        try {
            try (Reader reader = new InputStreamReader(new FileInputStream(recordFile), StandardCharsets.UTF_8)) {
                record = gson.fromJson(reader, ResponseRecord.class);
            }
            final File replyFile = new File(recordFile.getPath() + ResponseRecord.REPLY_EXTENSION);
            data = replyFile.isFile() ? read(replyFile) : new byte[0];
        } catch (IOException | JsonParseException e) {
            throw new VolleyError("Could not read the recorded response " + recordFile, e);
        }
        if (record == null) {
            throw new VolleyError("Empty recorded response " + recordFile);
        }
        Logger.d(TAG, "Answering " + request.getUrl() + " with " + recordFile + " (" + record.statusCode + ")");

        final List<Header> headers = new ArrayList<>();
        if (record.responseHeaders != null) {
            for (final Map.Entry<String, String> header : record.responseHeaders.entrySet()) {
                headers.add(new Header(header.getKey(), header.getValue()));
            }
        }
        final NetworkResponse response = new NetworkResponse(record.statusCode, data, false,
                System.currentTimeMillis() - start, headers);

        final int statusCode = record.statusCode;
        if (statusCode >= 200 && statusCode <= 299) {
            return response;
        } else if (statusCode == 401 || statusCode == 403) {
            throw new AuthFailureError(response);
        } else if (statusCode >= 400 && statusCode <= 499) {
            throw new ClientError(response);
        } else {
            throw new ServerError(response);
        }
    }

    /**
     * Returns the record of the request, or else the first record of its method on its path, or null.
     */
    private File findRecordFile(final Request<?> request) {
        final File recordFile = ResponseRecord.getRecordFile(recordsDirectory, request);
        if (recordFile.isFile()) {
            return recordFile;
        }
        final File directory = recordFile.getParentFile();
        final File[] files = directory == null ? null : directory.listFiles();
        if (files == null) {
            return null;
        }
        Arrays.sort(files);
        final String methodName = ResponseRecord.getMethodName(request.getMethod());
        for (final File file : files) {
            final String name = file.getName();
            if (file.isFile() && (name.equals(methodName) || name.startsWith(methodName + "_")) && !name.contains(".")) {
                return file;
            }
        }
        return null;
    }

    private static byte[] read(final File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        }
    }
}
