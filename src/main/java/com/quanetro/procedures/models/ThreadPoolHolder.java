/*
 * The shared executor stays null until createThreadPool builds it, so that call must come before
 * getThreadPoolExecutor.
 */
package com.quanetro.procedures.models;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolHolder {

    private static final ThreadPoolHolder holder = new ThreadPoolHolder();

    private Executor threadPoolExecutor = null;

    public void createThreadPool() {
        LinkedBlockingQueue<Runnable> linkedBlockingQueue = new LinkedBlockingQueue<>(200);
        // The first 150 tasks each get a new thread, the next 200 wait in the queue, then threads
        // grow to 200; beyond that, tasks are rejected.
        threadPoolExecutor = new ThreadPoolExecutor(150, 200, 25L, TimeUnit.SECONDS, linkedBlockingQueue);
    }

    public Executor getThreadPoolExecutor() {
        return threadPoolExecutor;
    }

    public static ThreadPoolHolder getInstance() {
        return holder;
    }

}
