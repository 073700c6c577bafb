/*
 * Checks where the thread posters run their work. UiThreadPoster must run it on the main looper,
 * BackgroundThreadPoster must run it off the main thread, and UiThreadPosterTestDouble must hold
 * posts until join.
 */
package com.normetec.threadposter.testdoubles;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.normetec.threadposter.BackgroundThreadPoster;
import com.normetec.threadposter.UiThreadPoster;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ThreadPosterTest {

    @Test
    public void uiPosterRunsOnMainThread() {
        List<Thread> ran = new ArrayList<>();
        new UiThreadPoster().post(() -> ran.add(Thread.currentThread()));
        // Posting only queues the task; it runs once the paused main looper is idled.
        assertTrue(ran.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Looper.getMainLooper().getThread(), ran.get(0));
    }

    @Test
    public void backgroundPosterRunsOffMainThread() throws Exception {
        CompletableFuture<Thread> ran = new CompletableFuture<>();
        new BackgroundThreadPoster().post(() -> ran.complete(Thread.currentThread()));
        // get waits at most five seconds, so a post that never runs fails the test with a timeout
        // instead of hanging it.
        assertNotEquals(Looper.getMainLooper().getThread(), ran.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void testDoubleQueuesPostsUntilJoin() {
        UiThreadPosterTestDouble poster = new UiThreadPosterTestDouble();
        List<String> ran = new ArrayList<>();
        poster.post(() -> {
            ran.add("first");
            // A post made while join is draining must also run before join returns, after the task
            // that posted it.
            poster.post(() -> ran.add("queued while draining"));
        });
        assertTrue(ran.isEmpty());
        poster.join();
        assertEquals(List.of("first", "queued while draining"), ran);
    }
}
