/*
 * Tests ThreadWorkerPool through the WorkerPool interface: the order in which one worker runs
 * submit and submitFirst tasks, that a throwing task reaches the default uncaught-exception
 * handler without stopping its worker, and that awaitCurrent returns once another worker calls
 * wakeAll or wakeCurrent.
 */
package com.elvovia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import org.junit.Test;

public class ThreadWorkerPoolTest {
    @Test
    public void runsTasksInOrderWithSubmitFirstAhead() throws Exception {
        WorkerPool pool = new ThreadWorkerPool(1);
        pool.start();
        CountDownLatch hold = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        List<String> ran = new CopyOnWriteArrayList<>();
        // This task holds the only worker, so the next three tasks wait in the queue, where
        // submitFirst can put a task ahead of them.
        pool.submit(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        pool.submit(() -> ran.add("a"));
        pool.submit(() -> {
            ran.add("b");
            done.countDown();
        });
        pool.submitFirst(() -> ran.add("first"));
        hold.countDown();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // first ran before a and b, though it was submitted last.
        assertEquals(Arrays.asList("first", "a", "b"), ran);
    }

    @Test
    public void aTaskThatThrowsIsReportedAndTheWorkerRunsTheNext() throws Exception {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> reported = new CopyOnWriteArrayList<>();
        // The default handler is JVM-wide, so it is swapped only for this test and restored in
        // finally to keep other tests from inheriting it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> reported.add(e));
        try {
            WorkerPool pool = new ThreadWorkerPool(1);
            pool.start();
            RuntimeException failure = new IllegalStateException("task failed");
            CountDownLatch next = new CountDownLatch(1);
            pool.submit(() -> {
                throw failure;
            });
            // This runs only if the worker survived the exception from the task before it.
            pool.submit(next::countDown);
            assertTrue(next.await(5, TimeUnit.SECONDS));
            // Exactly the thrown instance, reported once.
            assertEquals(Arrays.asList(failure), reported);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void awaitCurrentIsWokenByWakeAllOrByWakeCurrentInAnotherWorker() throws Exception {
        assertWakesAWaitingWorker(WorkerPool::wakeAll);
        assertWakesAWaitingWorker(WorkerPool::wakeCurrent);
    }

    /** One worker waits; the other calls wake until it returns, far below the 60 s timeout. */
    private static void assertWakesAWaitingWorker(Consumer<WorkerPool> wake) throws Exception {
        // Two workers are needed: one blocks in awaitCurrent while the other sends the wakes.
        WorkerPool pool = new ThreadWorkerPool(2);
        pool.start();
        CountDownLatch woken = new CountDownLatch(1);
        pool.submit(() -> {
            try {
                pool.awaitCurrent();
                woken.countDown();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        // A wake sent before the worker waits is lost, so the waker repeats it.
        pool.submit(() -> {
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
            try {
                // Retries every 50 ms until the waiter is woken or ten seconds pass, and the outer
                // 15-second wait outlasts that.
                while (!woken.await(50, TimeUnit.MILLISECONDS) && System.nanoTime() < deadline) {
                    wake.accept(pool);
                }
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(woken.await(15, TimeUnit.SECONDS));
    }
}
