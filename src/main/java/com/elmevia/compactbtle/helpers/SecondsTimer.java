package com.elmevia.compactbtle.helpers;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main thread after a number of seconds; clear() cancels all that is pending.
 */
public class SecondsTimer {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface Tick {
        void onTick(int secondsLeft);
    }

    public void setTime(int seconds, Runnable finished) {
        handler.postDelayed(finished, seconds * 1000L);
    }

    /**
     * Also calls tick with the whole seconds left every tickSeconds until the time is up.
     */
    public void setTime(int seconds, int tickSeconds, Tick tick, Runnable finished) {
        for (int elapsed = tickSeconds; elapsed < seconds; elapsed += tickSeconds) {
            int secondsLeft = seconds - elapsed;
            handler.postDelayed(() -> tick.onTick(secondsLeft), elapsed * 1000L);
        }
        setTime(seconds, finished);
    }

    public void clear() {
        handler.removeCallbacksAndMessages(null);
    }
}
