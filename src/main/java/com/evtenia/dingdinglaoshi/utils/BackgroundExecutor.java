/*
 * Runs submitted Runnables off the caller's thread on one eagerly created, process-wide pool of
 * three fixed threads; extra tasks wait in the pool's queue until a thread is free.
 */
package com.evtenia.dingdinglaoshi.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackgroundExecutor {

    private static BackgroundExecutor instance = new BackgroundExecutor();

    private ExecutorService executor;

    private BackgroundExecutor() {
        executor = Executors.newFixedThreadPool(3);
    }

    public static BackgroundExecutor getInstance() {
        return instance;
    }

    public void execute(Runnable r) {
        executor.execute(r);
    }
}
