/*
 * Stands in for a UI poster in tests by queueing runnables instead of sending them to a
 * main-thread handler. A test calls join to run everything queued, in order, on one worker thread
 * and wait until the queue is empty.
 */
package com.normetec.threadposter.testdoubles;

import android.os.Handler;

import com.normetec.threadposter.UiThreadPoster;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

class UiThreadPosterTestDouble extends UiThreadPoster {
    /**
     * A concurrent queue lets posts arrive from any thread while join's worker polls.
     */
    private final Queue<Runnable> mRunnables = new ConcurrentLinkedQueue<>();

    @Override
    protected Handler getMainHandler() {
        // Supplies no handler, since post is overridden to queue instead.
        return null;
    }

    @Override
    public void post(Runnable runnable) {
        this.mRunnables.add(runnable);
    }

    void join() {
        Thread t = new Thread() {
            @Override
            public void run() {
                // Runnables posted while others run are also picked up; the loop ends at the first
                // empty poll.
                while (true) {
                    Runnable runnable = UiThreadPosterTestDouble.this.mRunnables.poll();
                    if (runnable != null) {
                        runnable.run();
                    } else {
                        return;
                    }
                }
            }
        };
        t.start();
        try {
            // Blocks the test thread until the worker has drained the queue.
            t.join();
        } catch (InterruptedException e) {
            // Turns the interruption into an unchecked exception so join needs no throws clause.
            throw new RuntimeException("interrupted");
        }
    }
}
