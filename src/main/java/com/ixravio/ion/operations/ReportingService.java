package com.ixravio.ion.operations;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import app.operations.ArchiveReportRunnable;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.request.CernStringRequest;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonIntentService;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Archives error reports as {@code report-<ms>.json} files in the files directory and, each time it is started
 * with {@link #REPORT_INTENT}, uploads every archived report ({@code POST {base}/reports}, the report JSON). A
 * report whose upload fails is archived again by {@link ReportResponseListener}.
 */
public class ReportingService extends IonIntentService {

    private static final String TAG = ReportingService.class.getSimpleName();

    /**
     * Action of the intent that starts an upload.
     */
    public static final String REPORT_INTENT = "com.ixravio.ion.operations.REPORT";

    /**
     * Optional extra of the intent: {@code <baseUrl>;<sessionId>}, either part may be "null".
     */
    public static final String SESSION_EXTRA = "com.ixravio.ion.operations.SESSION";

    static final String REPORT_PREFIX = "report-";
    static final String REPORT_SUFFIX = ".json";

    /**
     * Path of the upload, after the base URL.
     */
    static final String REPORTS_PATH = "/reports";

    public ReportingService() {
        super(TAG);
    }

    /**
     * Archives a report on a background task; the service sends it on its next run.
     */
    public static void archiveReport(final Context context, final String data) {
        CheckpointService.post(new ArchiveReportRunnable(context, data));
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        String baseUrl = null;
        String sessionId = null;
        String session = intent != null ? intent.getStringExtra(SESSION_EXTRA) : null;
        if (session != null) {
            int separator = session.indexOf(';');
            baseUrl = separator >= 0 ? session.substring(0, separator) : session;
            sessionId = separator >= 0 ? session.substring(separator + 1) : null;
        }
        if (TextUtils.isEmpty(baseUrl) || "null".equals(baseUrl)) {
            baseUrl = getBaseUrl();
        }
        if (baseUrl == null) {
            baseUrl = IonSecurityRequestHelper.getDefaultBaseUrl(true);
        }
        if (TextUtils.isEmpty(sessionId) || "null".equals(sessionId)) {
            sessionId = null;
        }

        File filesDir = getFilesDir();
        File[] files = filesDir.listFiles((dir, name) -> name.startsWith(REPORT_PREFIX) && name.endsWith(REPORT_SUFFIX));
        if (files == null || files.length == 0) {
            return;
        }
        Arrays.sort(files);
        String url = baseUrl + REPORTS_PATH;
        Context context = getApplicationContext();
        for (File file : files) {
            String data;
            try {
                data = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
            } catch (IOException e) {
                Logger.e(TAG, "Could not read report " + file.getName(), e);
                continue;
            }
            // The listener writes a failed report to a new file, so this one goes now.
            if (!file.delete()) {
                Logger.w(TAG, "Could not delete report " + file.getName() + ", not sending it");
                continue;
            }
            Logger.d(TAG, "Sending " + file.getName() + " to " + url);
            CernStringRequest request = CheckpointService.newJsonPost(url,
                    new ReportResponseListener<String>(data, filesDir), data, context);
            if (sessionId != null) {
                request.addHeader(IonSecurityRequestHelper.SESSION_ID_HEADER, sessionId);
            }
            IonApplication.getInstance().getQueue().add(request);
        }
    }

    /**
     * Writes reports to the files directory.
     */
    public static class ArchiveReportTask extends AsyncTask<String, Void, Void> {
        private final File filesDir;

        public ArchiveReportTask(final File filesDir) {
            this.filesDir = filesDir;
        }

        @Override
        protected Void doInBackground(final String... reports) {
            for (String report : reports) {
                archiveReportSynch(filesDir, report);
            }
            return null;
        }

        /**
         * Writes one report to {@code filesDir/report-<ms>.json} on the calling thread (a crash uses it before
         * the process dies). The file is written under a temporary name and renamed, so the service never sends
         * half of it.
         */
        public static synchronized void archiveReportSynch(final File filesDir, final String data) {
            long now = System.currentTimeMillis();
            File file = new File(filesDir, REPORT_PREFIX + now + REPORT_SUFFIX);
            while (file.exists()) {
                now++;
                file = new File(filesDir, REPORT_PREFIX + now + REPORT_SUFFIX);
            }
            File temp = new File(filesDir, file.getName() + ".tmp");
            try {
                FileUtils.writeStringToFile(temp, data, StandardCharsets.UTF_8);
            } catch (IOException e) {
                Logger.e(TAG, "Could not archive report", e);
                temp.delete();
                return;
            }
            if (!temp.renameTo(file)) {
                Logger.e(TAG, "Could not archive report: rename of " + temp.getName() + " failed");
                temp.delete();
                return;
            }
            Logger.d(TAG, "Archived report " + file.getName());
        }
    }
}
