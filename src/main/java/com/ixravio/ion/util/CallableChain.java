package com.ixravio.ion.util;

import com.ixravio.ion.log.Logger;
import com.google.common.util.concurrent.Callables;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A {@link CallableChain} is used to create a chain of {@link Callable} that can be invoked on {@link #executeChain()}
 * <p/>
 * N.B.: Please note that this class <b>does not block</b> the execution of any queued {@link Callable}.
 *
 */
public class CallableChain {

    private static final String TAG = CallableChain.class.getSimpleName();

    /**
     * A {@link PropagatingCallable} is a special {@link Callable} that propagates a state (i.e., a
     * Boolean.FALSE/Boolean.TRUE value) to the other involved {@link Callable}. As soon as such a {@link
     * Callable}
     * returns a (Boolean.FALSE/null) result then all the Callable will return Boolean.FALSE.
     * <p/>
     * The following examples shows the usage of {@link PropagatingCallable}:
     * <p/>
     * Propagating Result -> Boolean.TRUE -> Result Callable is Boolean.TRUE (i.e., Boolean.TRUE AND Boolean.TRUE) <br/>
     * Propagating Result -> Boolean.FALSE -> Result Callable is Boolean.FALSE (i.e., Boolean.FALSE)<br/>
     * Propagating Result -> Boolean.TRUE-> Result Callable is Boolean.FALSE (i.e., Boolean.FALSE)<br/>
     * Propagating Result -> Boolean.TRUE-> Result Callable is Boolean.FALSE-> Result Callable is Boolean.FALSE (i.e.,
     * Boolean.FALSE)<br/>
     * N.B. This means that all the subsequent {@link Callable} of a {@link PropagatingCallable} will be executed.
     * However, those {@link Callable} will get a Boolean.FALSE result.
     *
     */
    public static class PropagatingCallable implements Callable<Boolean> {

        private final Callable<Boolean> call;
        /**
         * Defaults to true, so a callable that is never given a propagated result returns its own
         * result.
         */
        private Boolean propagatedResult = true;

        public PropagatingCallable(Callable<Boolean> call) {
            this.call = call;
        }

        /**
         * Gets the result propagated from the previous task.
         *
         * @return The propagated result
         */
        public Boolean getPropagatedResult() {
            return propagatedResult;
        }

        /**
         * Sets the result propagated from the previous task.
         *
         * @param propagatedResult The new Boolean result
         */
        public void setPropagatedResult(Boolean propagatedResult) {
            this.propagatedResult = propagatedResult;
        }

        @Override
        public Boolean call() throws Exception {
            Boolean result = call.call();
            // The wrapped call always runs, even when the propagated result is false. Unboxing
            // requires propagatedResult to be non-null. Example: wrapped TRUE with propagated
            // FALSE gives false; wrapped null gives false.
            return (result != null && propagatedResult) ? result : false;
        }

    }

    private final ListeningExecutorService executorService;
    private final int timeout;

    /**
     * Insertion order sets the execution order. Adding the same callable twice keeps one entry at
     * its first position.
     */
    private final Set<Callable<Boolean>> callables = new LinkedHashSet<>();

    public CallableChain(final int timeout) {

        //This code snippet allow running the propagation chain on additional thread.
        final ExecutorService service = Executors.newSingleThreadExecutor();
        final ListeningExecutorService listeningService;
        // Every branch yields a service whose submit returns a ListenableFuture, which the submit
        // helpers return.
        if (service instanceof ListeningExecutorService) {
            listeningService = (ListeningExecutorService) service;
        } else if (service instanceof ScheduledExecutorService) {
            listeningService = MoreExecutors.listeningDecorator((ScheduledExecutorService) service);
        } else {
            listeningService = MoreExecutors.listeningDecorator(service);
        }

        this.executorService = listeningService;

        this.timeout = timeout;
    }

    /**
     * Registers on the specified {@link ListenableFuture} another {@link Callable} using the same {@link
     * ExecutorService}
     * specified.
     *
     * @return The new registered {@link ListenableFuture}
     */
    private ListenableFuture<Boolean> registerCallable(ListenableFuture<Boolean> future, final Callable<Boolean>
            callable) {
        return Futures.transformAsync(future, given -> submitIfNonNull(callable, given), this.executorService);
    }

    private ListenableFuture<Boolean> registerPropagatingCallable(ListenableFuture<Boolean> future, final
    Callable<Boolean> callable) {
        return Futures.transformAsync(future, given -> submitPropagating(callable, given), this.executorService);
    }

    private void trigger(SettableFuture<Boolean> start, final ListenableFuture<Boolean> wrappedFuture) {

        //The timeout watcher is started only if the start future could be set to true
        if (start.set(true)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The timeout is in milliseconds and covers the whole chain from the
                        // trigger. With zero or less there is no wait, so an unfinished chain is
                        // cancelled at once.
                        wrappedFuture.get(timeout, TimeUnit.MILLISECONDS);
                    } catch (TimeoutException e) {
                        // Cancels with interruption, so a running last step may see an interrupt.
                        wrappedFuture.cancel(true);
                    } catch (CancellationException e) {
                        // A null step result has already ended the chain cancelled; the caller
                        // sees that through the returned future.
                    } catch (InterruptedException | ExecutionException e) {
                        // A failing step is only logged here; the caller sees the failure through
                        // the returned future.
                        Logger.i(TAG, "Exception raised", e);
                    }
                }
            }).start();
        }
    }

    public ListenableFuture submitIfNonNull(Callable callable, Boolean given) {
        // Only a null previous result halts the chain. A FALSE does not stop later steps in a
        // plain chain.
        return null == given ? Futures.immediateCancelledFuture() : executorService.submit(callable);
    }

    /**
     * Adds a new callable at the end of the chain.
     *
     * @param callable the new task to be executed
     */
    public void add(final Callable<Boolean> callable) {
        // Guards against add, remove and chain building running at the same time. A chain already
        // built keeps the callables it had.
        synchronized (callables) {
            callables.add(callable);
        }
    }

    public ListenableFuture submitIfNonNullOnService(final Callable callable, Boolean given) {
        // The task is submitted on this chain's own executor.
        return null == given ? Futures.immediateCancelledFuture() : executorService.submit(callable);
    }

    /**
     * <p/>
     * Submits the task on the chain's {@link ExecutorService} but returns Boolean.FALSE if the specified {@link
     * Callable}
     * returns (Boolean.FALSE or null) value or if the previous given result was Boolean.FALSE.
     * A cancelled future is returned if the previous given result is null.
     * <p/>
     * This method will wrapped specified {@link Callable} into a more specific {@link
     * PropagatingCallable}.
     *
     * @param callable the task to be executed
     * @param given    the previous given result
     * @return The {@link ListenableFuture} associated with the specified task
     */
    public ListenableFuture submitPropagating(final Callable callable, Boolean given) {
        // A PropagatingCallable never returns null, so inside a propagating chain this is reached
        // only from a null seed.
        if (null == given) {
            return Futures.immediateCancelledFuture();
        }
        final PropagatingCallable propagatingCallable = new PropagatingCallable(callable);
        propagatingCallable.setPropagatedResult(given);
        return executorService.submit(propagatingCallable);
    }

    /************************************************** EXECUTION METHODS
     * ***************************************************************/

    /**
     * Executes the chain of {@link Callable}.
     *
     * @return The returned value is true only if all the specified {@link Callable} are executed and return Boolean
     * .TRUE.
     * Otherwise, the returned value is Boolean.FALSE.
     */
    public ListenableFuture<Boolean> executeChain() {
        final SettableFuture<Boolean> start = SettableFuture.create();
        // The TRUE seed gives the first real callable a non-null previous result. With no
        // callables, the chain's result is this seed's TRUE.
        ListenableFuture<Boolean> last = registerCallable(start, Callables.returning(Boolean.TRUE));

        synchronized (callables) {
            for (final Callable<Boolean> callable : callables) {
                last = registerCallable(last, callable);
            }
        }

        //We trigger the submit of this task
        trigger(start, last);

        return Futures.nonCancellationPropagating(last);
    }

    /**
     * Executes the chain of {@link Callable}.
     *
     * @return The returned value is true only if all the specified {@link Callable} are executed and return Boolean
     * .TRUE.
     * Otherwise, the returned value is Boolean.FALSE.
     */
    public ListenableFuture<Boolean> executePropagatingChain() {
        final SettableFuture<Boolean> start = SettableFuture.create();
        // Each step receives the previous result; once one is false, every later step still runs
        // but returns false. Example: results TRUE, FALSE, TRUE give true, false, false.
        ListenableFuture<Boolean> last = registerCallable(start, Callables.returning(Boolean.TRUE));

        synchronized (callables) {
            for (final Callable<Boolean> callable : callables) {
                last = registerPropagatingCallable(last, callable);
            }
        }

        //We trigger the submit of this task
        trigger(start, last);

        return Futures.nonCancellationPropagating(last);
    }

    /**
     * Only chains built after this call are affected.
     */
    public void remove(final Callable<Boolean> callable) {
        synchronized (callables) {
            callables.remove(callable);
        }
    }

// OVERLOADED METHODS

    /**
     * Registers on the specified {@link ListenableFuture} another {@link Callable}, chaining it on the
     * specified {@link ExecutorService}.
     *
     * @return The new registered {@link ListenableFuture}
     */
    private ListenableFuture<Boolean> registerCallable(ListenableFuture<Boolean> future, final Callable<Boolean>
            callable, ExecutorService newService) {
        return Futures.transformAsync(future, given -> submitIfNonNullOnService(callable, given), newService);
    }

    public ListenableFuture<Boolean> executeChain(ExecutorService service) {
        final SettableFuture<Boolean> start = SettableFuture.create();
        // Chaining and the null check use the given service. Task submission still goes through
        // submitIfNonNullOnService.
        ListenableFuture<Boolean> last = registerCallable(start, Callables.returning(Boolean.TRUE), service);

        synchronized (callables) {
            for (final Callable<Boolean> callable : callables) {
                last = registerCallable(last, callable, service);
            }
        }

        //We trigger the submit of this task
        trigger(start, last);

        return Futures.nonCancellationPropagating(last);
    }
}
