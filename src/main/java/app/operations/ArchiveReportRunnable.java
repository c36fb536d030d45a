/*
 * Starts a background task that archives one report string into the app's files directory; the
 * content is fixed at construction and reused on every run.
 */
package app.operations;

import android.content.Context;

import com.ixravio.ion.operations.ReportingService;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

public final class ArchiveReportRunnable implements Runnable {
    public final Context appContext;
    public final String reportContent;

    public ArchiveReportRunnable(Context context, String reportContent) {
        this.appContext = context;
        this.reportContent = reportContent;
    }

    @Override
    public final void run() {
        // The report string is passed as the task's single parameter, and the files directory is
        // read when run() is called, not when the runnable is built.
        AsyncTaskInstrumentation.execute(new ReportingService.ArchiveReportTask(appContext.getFilesDir()), new String[]{reportContent});
    }
}
