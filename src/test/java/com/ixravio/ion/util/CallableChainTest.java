/*
 * Tests CallableChain. Each test builds a chain with a timeout in milliseconds and adds
 * Callable<Boolean> steps made by step(). A step records its name in ran before it returns its
 * result. The test then runs the chain and checks two things: the future's outcome, and the names
 * in ran, which show which steps ran and in what order.
 */
package com.ixravio.ion.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.common.util.concurrent.ListenableFuture;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/** The hook chains: steps run one after another in the order added; how a null, a FALSE and the timeout end a chain. */
public class CallableChainTest {
    /**
     * JUnit makes a new instance for each test method, so each test starts with an empty list. In
     * the timeout test the step runs while executeChain has already returned, so steps can write
     * here from another thread.
     */
    private final List<String> ran = new CopyOnWriteArrayList<>();

    /**
     * The result is a boxed Boolean, so a step can return null as well as TRUE or FALSE.
     */
    private Callable<Boolean> step(String name, Boolean result) {
        return () -> {
            ran.add(name);
            return result;
        };
    }

    @Test
    public void aPlainChainGoesOnAfterAFalseButANullStopsIt() throws Exception {
        // Collects anything a thread dies of. The finally block puts the previous handler back for
        // later tests.
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            // 5000 ms is far longer than these steps take, so the cancellation checked below comes
            // from the null step and not from the timeout.
            CallableChain chain = new CallableChain(5000);
            Callable<Boolean> first = step("first", true);
            chain.add(first);
            chain.add(step("refuses", false));
            // The same callable is added a second time. The expected list shows "first" only once,
            // so this add gives no second run.
            chain.add(first);
            chain.add(step("gives nothing", null));
            chain.add(step("after nothing", true));

            ListenableFuture<Boolean> result = chain.executeChain();
            assertThrows(CancellationException.class, () -> result.get(5, TimeUnit.SECONDS));
            // Trace: first returns true, refuses returns false and the chain goes on, gives
            // nothing returns null and the chain stops. So after nothing never runs.
            assertEquals(Arrays.asList("first", "refuses", "gives nothing"), ran);
            // The chain's timeout watcher ends quietly; no thread dies of the cancellation.
            Thread.sleep(500);
            assertEquals(List.of(), uncaught);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void aPropagatingChainRunsEveryStepButOneFalseMakesItFalse() throws Exception {
        CallableChain chain = new CallableChain(5000);
        chain.add(step("first", true));
        Callable<Boolean> refuses = step("refuses", false);
        chain.add(refuses);
        chain.add(step("last", true));

        assertFalse(chain.executePropagatingChain().get(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("first", "refuses", "last"), ran);
        // The step is removed by the same callable object that was added. Without it, every step
        // is true and the result is true.
        chain.remove(refuses);
        assertTrue(chain.executePropagatingChain().get(5, TimeUnit.SECONDS));
    }

    @Test
    public void aChainStillRunningAtItsTimeoutIsCancelled() {
        CallableChain chain = new CallableChain(200);
        chain.add(() -> {
            Thread.sleep(3000);
            ran.add("slow step finished");
            return true;
        });
        long start = System.currentTimeMillis();
        ListenableFuture<Boolean> result = chain.executeChain();
        assertThrows(CancellationException.class, () -> result.get(5, TimeUnit.SECONDS));
        // The 2000 ms bound lies above the 200 ms timeout and below the 3000 ms sleep. So the
        // future ended without waiting for the step.
        assertTrue(System.currentTimeMillis() - start < 2000);
        // The step is still sleeping at this point, so its name is not yet in ran.
        assertTrue(ran.isEmpty());
    }
}
