/*
 * On a failed or non-2xx-success response, saves the JSON string given at construction as a new
 * file in the given directory; with a null directory, failures are dropped.
 */
package com.ixravio.ion.operations;

import app.text.TextHelper;

import com.android.volley.VolleyError;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListenerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

public class ReportResponseListener<T> extends CernResponseListenerImpl<CernResponse<String>> {

    private final File filesDir;
    private final String data;

    public ReportResponseListener(String data, File filesDir) {
        this.data = data;
        this.filesDir = filesDir;
    }

    @Override
    public void onResponse(CernResponse<String> response) {
        // Only 200 and 204 count as success, so any other code, for example 201, gets archived.
        if (response.statusCode != 204 && response.statusCode != 200) {
            if (filesDir != null) {
                archiveReport();
            }
        } else {
            Logger.w("Volley", "checkpoint batch success");
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        if (filesDir != null) {
            archiveReport();
        }
    }

    private void archiveReport() {
        // The file name comes from the current time in milliseconds, for example report-1700.json.
        // Two archives in the same millisecond would overwrite each other.
        File toFile = new File(filesDir.getAbsolutePath(), TextHelper.newBuilder("report-").append(System.currentTimeMillis()).append(".json").toString());
        try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(toFile), StandardCharsets.UTF_8)) {
            writer.write(data);
        } catch (IOException e) {
            // A write failure is rethrown unchecked inside the response callback.
            throw new RuntimeException("Couldn't write data.", e);
        }
    }
}
