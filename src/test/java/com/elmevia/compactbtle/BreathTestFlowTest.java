/*
 * Drives the breath-test flow through AppDriver under Robolectric: questions, connecting to the
 * monitor, recovery, the timed test, results and description, and the error dialogs. Each test
 * builds a fresh AppDriver. toTestScreen brings a connected session to the test screen, and
 * assertErrorDialogOkGoesHome checks the shared failure ending. resetRx runs after every test
 * because AppDriver points the computation scheduler at the main looper through a global
 * RxJavaPlugins hook, which would otherwise stay set for the next test.
 */
package com.elmevia.compactbtle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.ProgressBar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.elmevia.compactbtle.breathtest.DeviceConnectFragment;
import com.elmevia.compactbtle.breathtest.RecoveryFragment;
import com.elmevia.compactbtle.breathtest.ResultsDescriptionFragment;
import com.elmevia.compactbtle.breathtest.ResultsFragment;
import com.elmevia.compactbtle.breathtest.TestFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.plugins.RxJavaPlugins;

@RunWith(RobolectricTestRunner.class)
public class BreathTestFlowTest {

    @After
    public void resetRx() {
        RxJavaPlugins.reset();
    }

    /** Connects with the monitor reading 3 PPM, which needs no recovery, and waits for the test screen. */
    private static AppDriver toTestScreen() {
        // Ten_Button and Q2_Btn4 are the answers that NavigationTest shows arrive as question one
        // 2 and question two 3.
        AppDriver app = new AppDriver().start();
        // The readings are set before connecting, so recovery reads 3 PPM.
        // highWarmUpReadingSwitchesSensorOffForThirtySeconds shows that 8 causes a pause instead.
        app.monitor.setReadings(3);
        app.answerQuestions(R.id.Ten_Button, R.id.Q2_Btn4).connect();
        // advanceTo moves the looper clock on for up to 10 s and returns false if the test screen
        // never appears.
        assertTrue(app.advanceTo(TestFragment.class, 10));
        return app;
    }

    /**
     * This is the common ending for a failed measurement. The latest AlertDialog must show
     * GenericTestError, and its OK button must lead home and end the connection.
     */
    private static void assertErrorDialogOkGoesHome(AppDriver app) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.activity.getString(R.string.GenericTestError), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(app.screen() instanceof HomeFragment);
        // This waits instead of asserting because the disconnect finishes on the Bluetooth threads
        // after the main looper has already moved on.
        app.waitUntil(() -> !app.activity.isConnected());
    }

    @Test
    public void connectScreenReachesMonitorAndMovesToRecovery() {
        AppDriver app = new AppDriver().start();
        app.answerQuestions(R.id.Ten_Button, R.id.Q2_Btn4);
        assertTrue(app.screen() instanceof DeviceConnectFragment);
        app.monitor.setInRange(true);
        // The check mark appears within 2 s of the monitor coming into range. By then the link is
        // up and the sensor has been switched on.
        assertTrue(app.advanceUntil(() -> app.image(R.id.imageState) == R.drawable.check, 2));
        assertTrue(app.activity.isConnected());
        assertTrue(app.monitor.isSensorOn());
        // After the check mark, the connect screen moves to recovery by itself within about 4 s.
        assertTrue(app.advanceTo(RecoveryFragment.class, 4));
    }

    @Test
    public void noMonitorShowsRetryAndATapTriesAgain() {
        AppDriver app = new AppDriver().start();
        app.answerQuestions(R.id.Nine_Button, R.id.Q2_Btn1);
        // The 21 s covers the scan's 20 s before imageState becomes visible with the retry image.
        assertTrue(app.advanceUntil(() -> app.activity.findViewById(R.id.imageState).isShown(), 21));
        assertEquals(R.drawable.retry, app.image(R.id.imageState));
        assertFalse(app.activity.isConnected());
        app.monitor.setInRange(true);
        // Tapping the retry image scans again, and this time the monitor is in range.
        app.click(R.id.imageState);
        assertTrue(app.advanceUntil(() -> app.image(R.id.imageState) == R.drawable.check, 2));
    }

    @Test
    public void missingLocationPermissionShowsDialogThatAsksForIt() {
        // Bluetooth is on, but location permission is withheld.
        AppDriver app = new AppDriver(true, false).start();
        app.answerQuestions(R.id.Nine_Button, R.id.Q2_Btn1);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.activity.getString(R.string.Location_Title), dialog.getTitleView().getText().toString());
        // The dialog's positive button must ask the system for fine location, and the connect
        // screen meanwhile shows retry.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(app.activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(R.drawable.retry, app.image(R.id.imageState));
    }

    @Test
    public void bluetoothOffAsksTheSystemToEnableIt() {
        // With Bluetooth off, the connect screen starts the system's enable-Bluetooth request.
        AppDriver app = new AppDriver(false, true).start();
        app.answerQuestions(R.id.Nine_Button, R.id.Q2_Btn1);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(app.activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void highWarmUpReadingSwitchesSensorOffForThirtySeconds() {
        AppDriver app = new AppDriver().start();
        // A warm-up reading of 8 triggers the pause, while the 3 used by toTestScreen does not.
        app.monitor.setReadings(8);
        app.answerQuestions(R.id.Ten_Button, R.id.Q2_Btn4).connect();
        assertTrue(app.advanceUntil(() -> !app.monitor.isSensorOn(), 10));
        // The screen does not appear within 29 s but does within 3 more, so the test screen comes
        // about 30 s after the sensor goes off.
        assertFalse(app.advanceTo(TestFragment.class, 29));
        assertTrue(app.advanceTo(TestFragment.class, 3));
    }

    @Test
    public void failedSwitchOnAtConnectAndRecoveryShowsErrorDialog() {
        List<Throwable> unhandled = new ArrayList<>();
        // Errors that RxJava cannot deliver are collected here, and the list must stay empty, so
        // the failed switch-on has to reach the app's own handling.
        RxJavaPlugins.setErrorHandler(unhandled::add);
        AppDriver app = new AppDriver().start();
        ShadowBluetoothDevice device = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:00:01"));
        ShadowBluetoothDevice.BluetoothGattConnectionInterceptor monitor =
                ReflectionHelpers.getField(device, "bluetoothGattConnectionInterceptor");
        // The interceptor already on the shadow device still sets up each new GATT connection.
        // Afterwards the write result is set to 1, which this test relies on to make the switch-on
        // write fail.
        device.setGattConnectionInterceptor(gatt -> {
            monitor.onNewGattConnection(gatt);
            shadowOf(gatt).setWriteCharacteristicResult(1);
        });
        app.answerQuestions(R.id.Ten_Button, R.id.Q2_Btn4).connect();
        // Connecting itself still succeeds and recovery shows; the error dialog then appears
        // within 2 s.
        assertTrue(app.screen() instanceof RecoveryFragment);
        assertTrue(app.advanceUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 2));
        assertEquals(new ArrayList<Throwable>(), unhandled);
        assertErrorDialogOkGoesHome(app);
    }

    @Test
    public void backDuringRecoveryReadsGoesHome() {
        AppDriver app = new AppDriver().start();
        app.answerQuestions(R.id.Ten_Button, R.id.Q2_Btn4).connect();
        // Back is pressed six seconds into recovery, and home must show within 3 s after it.
        app.advance(6);
        app.activity.onBackPressed();
        app.advance(3);
        assertTrue(app.screen() instanceof HomeFragment);
    }

    @Test
    public void lostConnectionDuringRecoveryReturnsToConnectScreen() {
        AppDriver app = new AppDriver().start();
        app.answerQuestions(R.id.Ten_Button, R.id.Q2_Btn4).connect();
        assertTrue(app.screen() instanceof RecoveryFragment);
        // Dropping the link mid-recovery must bring back the connect screen with the retry image.
        app.monitor.drop();
        app.waitUntil(() -> app.screen() instanceof DeviceConnectFragment);
        assertEquals(R.drawable.retry, app.image(R.id.imageState));
    }

    @Test
    public void lostConnectionDuringTestReturnsToConnectScreen() {
        AppDriver app = toTestScreen();
        app.monitor.drop();
        app.waitUntil(() -> app.screen() instanceof DeviceConnectFragment);
    }

    @Test
    public void breathTestTakesTheStableReading() {
        AppDriver app = toTestScreen();
        // With the readings 0, 5, 12, 13, 12, the reading the results screen shows is 12 PPM.
        app.monitor.setReadings(0, 5, 12, 13, 12);
        assertEquals(app.activity.getString(R.string.test_inhale), app.text(R.id.Instruct));
        // The instructions go inhale, then hold within 4 s, then a countdown showing 10 within 6
        // s, then exhale within 11 s.
        assertTrue(app.advanceUntil(() -> app.text(R.id.Instruct).equals(app.activity.getString(R.string.test_hold)), 4));
        assertTrue(app.advanceUntil(() -> app.text(R.id.InstructionTime_Text).equals("10"), 6));
        assertTrue(app.advanceUntil(() -> app.text(R.id.Instruct).equals(app.activity.getString(R.string.test_exhale)), 11));
        // The sensor is still on when exhale shows, so it keeps reading through the exhale.
        assertTrue(app.monitor.isSensorOn());
        assertTrue(app.advanceTo(ResultsFragment.class, 30));
        assertEquals(app.activity.getString(R.string.Reading_PPMReading2) + "12 PPM", app.text(R.id.PPMNReading));
    }

    @Test
    public void readingsBeforeTheNinthNeverCount() {
        AppDriver app = toTestScreen();
        app.monitor.setReadings(12);
        // With the same 12 repeated from the start, results do not come within 14 s of exhale but
        // do within 10 more. A steady value alone therefore does not end the test early.
        assertTrue(app.advanceUntil(() -> app.text(R.id.Instruct).equals(app.activity.getString(R.string.test_exhale)), 19));
        assertFalse(app.advanceTo(ResultsFragment.class, 14));
        assertTrue(app.advanceTo(ResultsFragment.class, 10));
    }

    @Test
    public void readingsThatKeepMovingEndInErrorAfterThirtyReads() {
        AppDriver app = toTestScreen();
        // The readings alternate 4, 10, 4, 10, so no reading settles, and 40 values outlast the
        // thirty reads after which the test gives up.
        int[] moving = new int[40];
        for (int i = 0; i < moving.length; i++) {
            moving[i] = i % 2 == 0 ? 4 : 10;
        }
        app.monitor.setReadings(moving);
        assertTrue(app.advanceUntil(() -> app.text(R.id.Instruct).equals(app.activity.getString(R.string.test_exhale)), 19));
        // No error shows within 29 s, but one does within 10 more.
        assertFalse(app.advanceUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 29));
        assertTrue(app.advanceUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10));
        assertErrorDialogOkGoesHome(app);
    }

    @Test
    public void failedSensorWriteShowsErrorDialog() {
        AppDriver app = toTestScreen();
        // Once the test screen shows, every GATT connection to the monitor's address gets write
        // result 1, so the sensor write the test makes next fails.
        for (BluetoothGatt gatt : shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:00:01")).getBluetoothGatts()) {
            shadowOf(gatt).setWriteCharacteristicResult(1);
        }
        assertTrue(app.advanceUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 19));
        assertErrorDialogOkGoesHome(app);
    }

    @Test
    public void resultsShowTheBandThenNextDisconnectsAndDescribes() {
        AppDriver app = toTestScreen();
        app.monitor.setReadings(12);
        assertTrue(app.advanceTo(ResultsFragment.class, 40));
        ProgressBar slider = app.activity.findViewById(R.id.Result_Slider);
        Button next = app.activity.findViewById(R.id.Next_Btn);
        // Next stays disabled while the slider animates. After 2 s the slider is at 200 and Next
        // is enabled.
        assertFalse(next.isEnabled());
        app.advance(2);
        assertEquals(200, slider.getProgress());
        assertTrue(next.isEnabled());
        // A reading of 12 leaves the ElevenPPM band with its own background, while ZeroPPM is
        // greyed out with result_bg_disabled.
        assertNotEquals(R.drawable.result_bg_disabled,
                shadowOf(((Button) app.activity.findViewById(R.id.ElevenPPM)).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.result_bg_disabled,
                shadowOf(((Button) app.activity.findViewById(R.id.ZeroPPM)).getBackground()).getCreatedFromResId());
        // Next opens the description screen and also drops the connection, which completes on the
        // Bluetooth threads.
        app.click(R.id.Next_Btn);
        assertTrue(app.screen() instanceof ResultsDescriptionFragment);
        app.waitUntil(() -> !app.activity.isConnected());
    }

    @Test
    public void backFromResultsBeforeTheBandsGreyOutReturnsToConnect() {
        AppDriver app = toTestScreen();
        app.monitor.setReadings(12);
        assertTrue(app.advanceTo(ResultsFragment.class, 40));
        // Back is pressed before the bands grey out; the flow goes back to connect, which moves on
        // to recovery within 4 s.
        app.activity.onBackPressed();
        assertTrue(app.advanceTo(RecoveryFragment.class, 4));
    }

    @Test
    public void descriptionAddsAnswersToBandAndFinishGoesHome() {
        AppDriver app = toTestScreen();
        app.monitor.setReadings(12);
        assertTrue(app.advanceTo(ResultsFragment.class, 40));
        // This waits out the 2 s during which Next is disabled.
        app.advance(2);
        app.click(R.id.Next_Btn);
        // band 3 + question one 2 + question two 3 = 8
        assertEquals(app.activity.getString(R.string.ResultHeavy), app.text(R.id.ResultsTextTitle));
        assertEquals(app.activity.getString(R.string.ResultHeavy_description), app.text(R.id.ResultsText));
        // Finish returns to home.
        app.click(R.id.finish_Button);
        assertTrue(app.screen() instanceof HomeFragment);
    }
}
