package com.elmevia.compactbtle;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elmevia.compactbtle.monitor.CompactMonitor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.plugins.RxJavaPlugins;

/**
 * Starts the app as its launcher does, with the stand-in monitor, and moves time on. Rx timers run
 * on the main looper's clock, so the scan's 20 s and the app's other timers share one clock.
 */
class AppDriver {
    final CompactMonitor monitor = new CompactMonitor("C0:FF:EE:00:00:01", "CO-1234", 4000);
    ActivityController<NavigationActivity> controller;
    NavigationActivity activity;

    AppDriver(boolean bluetoothOn, boolean locationPermission) {
        RxJavaPlugins.setComputationSchedulerHandler(s -> AndroidSchedulers.from(Looper.getMainLooper()));
        CompactMonitor.preparePhone(RuntimeEnvironment.getApplication(), bluetoothOn, true, locationPermission);
    }

    AppDriver() {
        this(true, true);
    }

    AppDriver start() {
        controller = Robolectric.buildActivity(NavigationActivity.class).setup();
        activity = controller.get();
        return this;
    }

    Fragment screen() {
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Taps the view as a finger would: a disabled view takes the touch and does nothing. */
    AppDriver click(int id) {
        idle();
        View view = activity.findViewById(id);
        if (view == null || !view.isShown()) {
            fail("nothing to tap: " + activity.getResources().getResourceEntryName(id));
        }
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        return this;
    }

    /** From home through the disclaimer and the questions to the connect screen; 0 skips question two. */
    AppDriver answerQuestions(int questionOne, int questionTwo) {
        click(R.id.breath_test_btn);
        scrollToEnd(activity.findViewById(R.id.disclaimer_scroll));
        click(R.id.next_Button).click(R.id.continue_btn).click(questionOne);
        return questionTwo == 0 ? this : click(questionTwo);
    }

    /** Scrolls to the end; the frame that follows tells the scroll listeners, which Robolectric doesn't draw. */
    void scrollToEnd(ScrollView scroll) {
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        ReflectionHelpers.callInstanceMethod(scroll.getViewTreeObserver(), "dispatchOnScrollChanged");
        idle();
    }

    /** Connects from the connect screen and waits out the check mark's 3 s. */
    AppDriver connect() {
        monitor.setInRange(true);
        if (!advanceUntil(() -> image(R.id.imageState) == R.drawable.check, 2)) {
            fail("no check mark");
        }
        advance(3);
        return this;
    }

    /** The drawable resource an ImageView shows. */
    int image(int id) {
        idle();
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Lets the Bluetooth threads and the main looper run until the condition holds. */
    void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 2000; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            sleep();
        }
        fail("condition not met");
    }

    /** Moves the clock on in steps of 100 ms, letting the Bluetooth threads answer in between. */
    void advance(int seconds) {
        advanceUntil(() -> false, seconds);
    }

    /** Moves the clock on until the condition holds; false if it still fails after that many seconds. */
    boolean advanceUntil(BooleanSupplier condition, int seconds) {
        for (int i = 0; i < seconds * 10; i++) {
            settle();
            if (condition.getAsBoolean()) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        idle();
        return condition.getAsBoolean();
    }

    /** Moves the clock on until that screen shows; false if it does not within that many seconds. */
    boolean advanceTo(Class<? extends Fragment> screen, int seconds) {
        return advanceUntil(() -> screen.isInstance(screen()), seconds);
    }

    String text(int id) {
        idle();
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until it has stayed quiet for a few milliseconds. */
    private static void settle() {
        for (int quiet = 0, i = 0; quiet < 3 && i < 200; i++) {
            quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
            idle();
            sleep();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep() {
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
