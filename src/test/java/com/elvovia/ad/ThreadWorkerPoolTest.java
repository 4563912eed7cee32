package com.elvovia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class ThreadWorkerPoolTest {
    @Test
    public void runsTasksInOrderWithSubmitFirstAhead() throws Exception {
        WorkerPool pool = new ThreadWorkerPool(1);
        pool.start();
        CountDownLatch hold = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        List<String> ran = new CopyOnWriteArrayList<>();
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
        assertEquals(Arrays.asList("first", "a", "b"), ran);
    }

    @Test
    public void awaitCurrentIsWokenByWakeAll() throws Exception {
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
        // A wake sent before the worker waits is lost, so wake until it returns, far below 60 s.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!woken.await(50, TimeUnit.MILLISECONDS) && System.nanoTime() < deadline) {
            pool.wakeAll();
        }
        assertEquals(0, woken.getCount());
    }
}
