package app.security.listeners;

import java.util.concurrent.Executor;

/**
 * An {@link Executor} that directly invokes the {@link Runnable} it was created with.
 */
public final class DirectExecutor implements Executor {
    public final Runnable task;

    public DirectExecutor(final Runnable task) {
        this.task = task;
    }

    /**
     * Runs synchronously on the caller's thread, using the stored task rather than the command
     * passed in.
     */
    @Override
    public void execute(final Runnable command) {
        task.run();
    }
}
