/*
 * Starts a background task that archives pending checkpoints from the app's files directory
 * whenever the runnable is run.
 */
package app.operations;

import android.content.Context;

import com.ixravio.ion.operations.CheckpointService;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

public final class ArchiveCheckpointsRunnable implements Runnable {
    public final Context appContext;

    public ArchiveCheckpointsRunnable(Context context) {
        this.appContext = context;
    }

    @Override
    public final void run() {
        // The files directory is looked up on each run, and the task starts through the
        // instrumentation wrapper with an empty argument array.
        AsyncTaskInstrumentation.execute(new CheckpointService.ArchivePendingCheckpointsTask(appContext.getFilesDir()), new Void[0]);
    }
}
