/*
 * Checks live PPM notifications against the app's COModel. It connects from the settings screens
 * and switches the sensor on by writing 1 to ON_OFF_CHARACTERISTIC. startPPMNotification then
 * feeds readings into the model. The model must keep the highest reading seen and mark itself
 * finished once later readings stop rising.
 */
package com.elmevia.compactbtle;

import static org.junit.Assert.*;

import com.elmevia.compactbtle.helpers.COModel;
import com.elmevia.compactbtle.helpers.UUIDConstants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.plugins.RxJavaPlugins;

@RunWith(RobolectricTestRunner.class)
public class LivePpmTest {

    @After
    public void resetRx() {
        RxJavaPlugins.reset();
    }

    @Test
    public void notificationsFeedThePeakAndFinishAfterSevenNonRisingReadings() {
        AppDriver app = new AppDriver().start().click(R.id.settings_btn).click(R.id.device_button);
        app.monitor.setInRange(true);
        app.click(R.id.connect_button);
        assertTrue(app.advanceUntil(() -> app.activity.isConnected(), 2));
        // The write callback is ignored; the waitUntil below confirms the sensor is on.
        app.activity.write(UUIDConstants.ON_OFF_CHARACTERISTIC, new byte[] {1}, ok -> { });
        app.monitor.setReadings(2, 6, 10, 14, 9);
        app.waitUntil(() -> app.monitor.isSensorOn());

        COModel model = ((CompactBTLE) app.activity.getApplication()).getCOModel();
        List<Integer> peaks = new ArrayList<>();
        // The BehaviorSubject first replays its current state, so earlier values may come before
        // the peak. The check below therefore starts from the first 14.
        model.onPPM().subscribe(m -> {
            if (!m.isFinished()) {
                peaks.add(m.getPPM());
            }
        });
        app.activity.startPPMNotification();
        assertTrue(app.advanceUntil(model::isFinished, 20));
        assertEquals(14, model.getPPM());
        // the first 14, then seven readings of 9 that don't rise
        assertEquals(List.of(14, 14, 14, 14, 14, 14, 14, 14), peaks.subList(peaks.indexOf(14), peaks.size()));
    }
}
