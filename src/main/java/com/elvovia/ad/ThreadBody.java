package com.elvovia.ad;

/**
 * A thread's body; run() runs execute().
 */
abstract class ThreadBody implements Runnable {
    abstract void execute();

    @Override
    public final void run() {
        execute();
    }
}
