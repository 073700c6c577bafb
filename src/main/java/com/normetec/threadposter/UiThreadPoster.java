/*
 * Queues each Runnable on a Handler bound to the main looper. The constructor calls getMainHandler
 * once, so a subclass can supply another Handler.
 */
package com.normetec.threadposter;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts work to the main thread.
 */
public class UiThreadPoster {
    private final Handler mMainHandler;

    public UiThreadPoster() {
        mMainHandler = getMainHandler();
    }

    protected Handler getMainHandler() {
        return new Handler(Looper.getMainLooper());
    }

    public void post(Runnable runnable) {
        mMainHandler.post(runnable);
    }
}
