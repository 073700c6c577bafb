/*
 * Runs each posted Runnable on a cached thread pool, which reuses idle threads and creates new
 * ones when none are free.
 */
package com.normetec.threadposter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts work to a background thread.
 */
public class BackgroundThreadPoster {
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();

    public void post(Runnable runnable) {
        mExecutor.execute(runnable);
    }
}
