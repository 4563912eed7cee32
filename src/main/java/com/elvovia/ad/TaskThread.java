package com.elvovia.ad;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Runs posted callbacks with its state, one at a time, in queue order; an interrupt ends it.
 */
class TaskThread<S> extends Thread {
    private final BlockingDeque<StateCallback<S>> tasks = new LinkedBlockingDeque<>();
    private final S state;

    @Override
    public final void run() {
        for (;;) {
            try {
                // Blocks while the deque is empty.
                tasks.takeFirst().call(state);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    /**
     * Queues behind pending callbacks.
     */
    final void post(StateCallback<S> task) {
        tasks.addLast(task);
    }

    /**
     * Queues ahead of pending callbacks.
     */
    final void postFirst(StateCallback<S> task) {
        tasks.addFirst(task);
    }

    TaskThread(String name, S state, Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        super(name);
        this.state = state;
        setUncaughtExceptionHandler(uncaughtExceptionHandler);
    }
}
