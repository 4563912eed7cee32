/*
 * Runs tasks on a fixed number of worker threads that all take from one shared deque: submit
 * appends, and submitFirst puts a task at the head so it is taken next. Each worker also owns a
 * lock object on which awaitCurrent parks it for up to 60 seconds and which wakeAll and
 * wakeCurrent notify. The wake and wait calls do nothing until all threadCount workers are
 * registered.
 */
package com.elvovia.ad;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

class ThreadWorkerPool implements WorkerPool {
    private static final String TAG = ThreadWorkerPool.class.toString();

    private static final class WorkerEntry {
        final Thread thread;
        final Object lock;
        WorkerEntry(Thread thread, Object lock) {
            this.thread = thread;
            this.lock = lock;
        }
    }

    private final List<WorkerEntry> workers = Collections.synchronizedList(new ArrayList<WorkerEntry>());
    private final BlockingDeque<Runnable> tasks = new LinkedBlockingDeque<>();
    private final int threadCount;
    ThreadWorkerPool(int threadCount) {
        this.threadCount = threadCount;
    }
    @Override
    public final void start() {
        for (int i = 0; i < threadCount; ++i) {
            final Object lock = new Object();
            Thread t = new Thread(new ThreadBody() {
                @Override
                final void execute() {
                    for (;;) {
                        try {
                            // Blocks until a task is available; only an interrupt or an Error
                            // leaves the loop.
                            tasks.takeFirst().run();
                        } catch (InterruptedException e) {
                            // Safe to ignore
                            break;
                        } catch (RuntimeException e) {
                            // reported as uncaught; the worker goes on with the next task
                            Thread self = Thread.currentThread();
                            self.getUncaughtExceptionHandler().uncaughtException(self, e);
                        }
                    }
                }
            });
            t.start();
            // Registered after the thread starts, so a worker may run tasks before its entry
            // exists; until every entry is present the size checks turn the wake and wait calls
            // into no-ops.
            workers.add(new WorkerEntry(t, lock));
        }
    }
    @Override
    public final void submitFirst(Runnable r) {
        tasks.addFirst(r);
    }
    @Override
    public final void wakeAll() {
        // if joined
        if (workers.size() != threadCount) {
            return;
        }
        for (WorkerEntry w : workers) {
            synchronized (w.lock) {
                // Only the owning worker waits on its lock, so one notify wakes it if it is
                // waiting; a notify sent while it is not waiting is not remembered.
                w.lock.notify();
            }
        }
    }
    @Override
    public final void submit(Runnable r) {
        tasks.addLast(r);
    }
    @Override
    public final void wakeCurrent() {
        // if joined
        if (workers.size() != threadCount) {
            return;
        }
        for (WorkerEntry w : workers) {
            // the caller is running, so the workers to wake are the others
            if (w.thread == Thread.currentThread()) {
                continue;
            }
            synchronized (w.lock) {
                w.lock.notify();
            }
        }
    }
    @Override
    public final void awaitCurrent() throws InterruptedException {
        // if joined
        if (workers.size() != threadCount) {
            return;
        }
        for (WorkerEntry w : workers) {
            if (w.thread != Thread.currentThread()) {
                continue;
            }
            synchronized (w.lock) {
                // Returns on a notify or after 60000 ms; with no condition loop, a notify that
                // came just before the wait is missed and the full timeout passes.
                w.lock.wait(60000);
            }
        }
    }
}
