package com.elvovia.ad;

interface WorkerPool {
    void start();
    /**
     * Queues ahead of pending tasks, while submit queues behind them.
     */
    void submitFirst(Runnable r);
    void submit(Runnable r);
    void wakeAll();
    // the following functions must be called from the worker threads
    void wakeCurrent();
    void awaitCurrent() throws InterruptedException;
}
