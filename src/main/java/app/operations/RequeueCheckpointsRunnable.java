/*
 * Starts a background task that requeues a batch of checkpoints captured as a JSON array at
 * construction.
 */
package app.operations;

import com.ixravio.ion.operations.CheckpointService;
import com.google.gson.JsonArray;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

public final class RequeueCheckpointsRunnable implements Runnable {
    public final JsonArray checkpoints;

    public RequeueCheckpointsRunnable(JsonArray jsonArray) {
        this.checkpoints = jsonArray;
    }

    @Override
    public final void run() {
        // The whole array goes in as the task's single parameter; a new task object is built on
        // every run.
        AsyncTaskInstrumentation.execute(new CheckpointService.RequeueCheckpointsTask(), new JsonArray[]{checkpoints});
    }
}
