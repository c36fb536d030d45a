/*
 * Uncaught-exception handler whose body is empty, so any thread it is set on ends without the
 * throwable being logged or rethrown.
 */
package app.operations;

public final class IgnoringExceptionHandler implements Thread.UncaughtExceptionHandler {
    public static final IgnoringExceptionHandler INSTANCE = new IgnoringExceptionHandler();

    @Override
    public final void uncaughtException(Thread thread, Throwable th) {
    }
}
