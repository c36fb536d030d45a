package app.operations;

import android.content.Context;

import com.ixravio.ion.operations.ReportingService;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

/**
 * Archives one report string into the files directory through an async task. The directory is
 * looked up when the runnable runs, not when it is built.
 */
public final class ArchiveReportRunnable implements Runnable {
    public final Context appContext;
    public final String reportContent;

    public ArchiveReportRunnable(Context context, String reportContent) {
        this.appContext = context;
        this.reportContent = reportContent;
    }

    @Override
    public final void run() {
        Context context = this.appContext;
        String report = this.reportContent;
        String reportIntent = ReportingService.REPORT_INTENT;
        AsyncTaskInstrumentation.execute(new ReportingService.ArchiveReportTask(context.getFilesDir()), new String[]{report});
    }
}
