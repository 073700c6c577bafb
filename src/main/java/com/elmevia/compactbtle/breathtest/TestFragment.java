/*
 * Runs the breath test as a chain of timed steps on one SecondsTimer: inhale for 3, hold for 15
 * with a ticking countdown, then exhale. At exhale it writes the byte 0x01 to the on/off
 * characteristic and, on success, polls the PPM characteristic once per timer step. Polling ends
 * when enough consecutive readings stay near a moving baseline after a minimum number of reads.
 * The value is then stored on the transport object and, one timer step later, ResultsFragment
 * opens. A failed write, a timeout or a read error shows a dialog whose OK disconnects and opens
 * the home screen. onStart subscribes to the application's disconnect events and onStop disposes
 * that subscription and clears the timer.
 */
package com.elmevia.compactbtle.breathtest;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elmevia.compactbtle.CompactBTLE;
import com.elmevia.compactbtle.HomeFragment;
import com.elmevia.compactbtle.R;
import com.elmevia.compactbtle.helpers.BundleTransport;
import com.elmevia.compactbtle.helpers.ByteUtils;
import com.elmevia.compactbtle.helpers.SecondsTimer;
import com.elmevia.compactbtle.helpers.UUIDConstants;
import com.elmevia.compactbtle.interfaces.BluetoothCommand;
import com.elmevia.compactbtle.interfaces.Navigable;
import com.elmevia.compactbtle.interfaces.Returnable;

import io.reactivex.disposables.Disposable;

import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import timber.log.Timber;

/**
 * Displays instructions and counts down timers for the test
 */
public class TestFragment extends Fragment implements Returnable {

    /**
     * Packs the transport object under "key", the key onCreate reads.
     */
    public static TestFragment newInstance(BundleTransport bt) {
        TestFragment fragment = new TestFragment();

        Bundle args = new Bundle();
        args.putParcelable("key", bt);
        fragment.setArguments(args);

        return fragment;
    }

    //Timeouts
    private static final int TIME_INHALE_SECONDS = 3;
    private static final int TIME_INHALE_HOLD = 15;
    private static final int TIME_EXHALE = 2;

    //Reading Values
    private final int MAX_READING_TIME = 30;
    /**
     * Width of the stability window: a reading counts as stable when it is within ±2 of the
     * baseline.
     */
    private final int BASELINE_ACCURACY = 2;
    /**
     * Consecutive in-window reads needed before a reading is accepted.
     */
    private final int STABILITY_COUNT = 7;
    private final int BASELINE_READ_RATE = 1;
    /**
     * Reads before this count never add to stability, because the stability check requires
     * CurrentReadingTime ≥ 9.
     */
    private final int MIN_READ_DURATION = 9;
    /**
     * Counts reads in the current session; startReading resets it, and each read callback adds
     * one.
     */
    private int CurrentReadingTime = 0;

    private int baseline;
    private boolean isReading = false;
    /**
     * Holds the current run of in-window reads; it is reset to 0 on any out-of-window or early
     * read.
     */
    private AtomicInteger stability = new AtomicInteger();

    BundleTransport bundleTransport;

    //Navigation
    private Navigable navigable;
    private BluetoothCommand bt;
    private Disposable disconnectWatcher;

    //GUI Elements
    private TextView instructText;
    private TextView breathControlText;
    private TextView time;
    /**
     * One instance drives every step, so each setTime call schedules the next stage; onStop calls
     * clear on it.
     */
    private SecondsTimer timer = new SecondsTimer();
    private ImageView timerImg;
    private int finalReadingResult;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            bundleTransport = getArguments().getParcelable("key");
            Timber.d("BundleTransport exists? %b", (bundleTransport != null));
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        menu.findItem(R.id.item_home).setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pressing the home item closes the Bluetooth link before the default menu handling runs.
        if (item.getItemId() == R.id.item_home) {
            //Kill the bluetooth connection
            bt.disconnect();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_test, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        navigable.setTitle(getString(R.string.test_title));
        breathControlText = getView().findViewById(R.id.BreathControl_Text);
        instructText = getView().findViewById(R.id.Instruct);
        timerImg = getView().findViewById(R.id.Timer_Img);
        time = getView().findViewById(R.id.InstructionTime_Text);

        // The step views are bound just above because setInhaleView and the later step views write
        // to them.
        startTimers();
    }

    private void toResults(){
        navigable.moveTo(ResultsFragment.newInstance(bundleTransport));
    }

    private void startTimers() {
        setInhaleView();
        timer.setTime(TIME_INHALE_SECONDS, () -> {
            setHoldView();
            // Each tick writes the timer's value into the countdown text during the hold.
            timer.setTime(TIME_INHALE_HOLD, 1, millisUntilFinished -> time.setText(String.valueOf(millisUntilFinished)), () -> {
                setExhaleView();
                // The write's success callback decides between the error dialog and starting the
                // reading loop.
                bt.write(UUIDConstants.ON_OFF_CHARACTERISTIC,
                        new byte[]{0x01}, success -> {
                            if (!success) {
                                // Errors, go back to home screen
                                final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                builder.setMessage(getString(R.string.GenericTestError));
                                builder.setPositiveButton(getString(R.string.Ok), (dialog, which) -> {
                                    bt.disconnect();
                                    navigable.moveTo(HomeFragment.newInstance());
                                    dialog.dismiss();
                                });
                                builder.show();
                            } else {
                                // MAX_READING_TIME is passed as the read limit, so the loop gives
                                // up after 30 reads with no stable run in progress.
                                startReading(MAX_READING_TIME, (readingSuccess, readingResult) -> {
                                    if (readingSuccess) {

                                        finalReadingResult = readingResult;
                                        bundleTransport.reading = finalReadingResult;

                                        // Waits one timer step before opening the results screen.
                                        timer.setTime(1, this::toResults);

                                    } else {
                                        // 999 is the loop's timeout code; the 0 sent on an
                                        // exception reaches the else branch, and both paths show
                                        // the same dialog.
                                        if (readingResult == 999) {
                                            //Errors, go back to home Screen
                                            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                            builder.setMessage(getString(R.string.GenericTestError));
                                            builder.setPositiveButton(getString(R.string.Ok), (dialog, which) -> {
                                                bt.disconnect();
                                                navigable.moveTo(HomeFragment.newInstance());
                                                dialog.dismiss();
                                            });
                                            builder.show();
                                        } else {
                                            //App should not get in to this state, and the user cant do anything
                                            //so we show an error and kick it back to the home screen
                                            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                            builder.setMessage(getString(R.string.GenericTestError));
                                            builder.setPositiveButton(getString(R.string.Ok), (dialog, which) -> {
                                                bt.disconnect();
                                                navigable.moveTo(HomeFragment.newInstance());
                                                dialog.dismiss();
                                            });
                                            builder.show();
                                        }
                                    }
                                });
                            }
                        });
            });
        });
    }

        /**
         * Seeds the baseline with one read, zeroes the stability count and then starts the polling
         * loop.
         */
        private void startReading(int maxReadTime, ReadingComplete result){

            CurrentReadingTime = 0;

            //Lets read the baseline Reading first thing
                bt.read(UUIDConstants.PPM_CHARACTERISTIC, bytes -> {
                    // This read's callback is separate from the loop's reads; it sets the baseline
                    // the first in-window comparisons use.
                    baseline = ByteUtils.uInt(bytes);
                    Timber.d("Baseline: %s", baseline);
                });

                //Start the stability meter at zero
                stability.set(0);

                readPPMLoop(maxReadTime, result);

        }

    /**
     * Schedules one read per BASELINE_READ_RATE seconds and then calls itself again. It ends only
     * on a stable result, a timeout or a read that fails.
     */
    private void readPPMLoop(int maxReadTime, ReadingComplete result) {

        // Each pass waits BASELINE_READ_RATE, reads once and, in that read's callback, schedules
        // the next pass, so reads do not overlap.
        timer.setTime(BASELINE_READ_RATE, () -> bt.read(UUIDConstants.PPM_CHARACTERISTIC, bytes -> {
            // A read that arrives after the user has left schedules no more.
            if (!isAdded()) return;
            try {
                int thisPPM = ByteUtils.uInt(bytes);

                Timber.d("Reading: %s", thisPPM);
                CurrentReadingTime++;

                //If its within range of the previous reading
                if (thisPPM <= baseline + BASELINE_ACCURACY && thisPPM >= baseline - BASELINE_ACCURACY && CurrentReadingTime >= MIN_READ_DURATION) {

                    //add to our stability count
                    stability.addAndGet(1);

                    Timber.d("Stability count %s", stability.get());

                    // The earliest success is read 15: read 8 always resets the baseline to its
                    // own value, and reads 9 to 15, each within ±2 of the baseline, build the
                    // seventh count.
                    if (stability.get() >= STABILITY_COUNT) {

                        Timber.d("Readings Stable");
                        result.OnComplete(true, thisPPM);
                        return;
                    }
                } else {
                    //If its not within range of the previous reading
                    //Save the new value and keep looking
                    baseline = thisPPM;
                    stability.set(0);
                    Timber.d("Reset Stability");
                }

                // Timeout applies only when no stable run is in progress. If stability is above 0
                // at read 30, polling continues until success or a reset, and the reset read then
                // ends it.
                if (CurrentReadingTime >= maxReadTime && stability.get() == 0) {
                    Timber.d("Maximum Time met");
                    result.OnComplete(false, 999);
                    return;
                }
                        readPPMLoop(maxReadTime, result);

            } catch (Exception e) {
                result.OnComplete(false, 0);
            }

        }));
    }

        /**
         * Reports the loop's outcome: success with the accepted PPM, or failure with 999 for a
         * timeout or 0 for an exception.
         */
        public interface ReadingComplete{
            void OnComplete(Boolean success, int reading);
        }

        private void setInhaleView(){
        //Specify language using Locale
            Configuration config = getActivity().getBaseContext().getResources().getConfiguration();
            Locale locale = new Locale("ru", "RU");
            // Only a configuration locale of exactly ru_RU gets the numbered step label; other
            // locales leave breathControlText unchanged.
            if (config.locale.equals(locale)) {
                breathControlText.setText(getString(R.string.BreathControl) + " " + 1);
            }
        instructText.setText(getString(R.string.test_inhale));
        time.setVisibility(View.INVISIBLE);
        timerImg.setVisibility(View.INVISIBLE);
    }

    private void setHoldView(){
        //Specify language using Locale
        Configuration config = getActivity().getBaseContext().getResources().getConfiguration();
        Locale locale = new Locale("ru", "RU");
        if (config.locale.equals(locale)) {
            breathControlText.setText(getString(R.string.BreathControl) + " " + 2);
        }
        instructText.setText(getString(R.string.test_hold));
        time.setVisibility(View.VISIBLE);
        timerImg.setVisibility(View.VISIBLE);
        // Shows the full hold length before the first tick updates it.
        time.setText(String.valueOf(TIME_INHALE_HOLD));
    }
    private void setExhaleView(){
        //Specify language using Locale
        Configuration config = getActivity().getBaseContext().getResources().getConfiguration();
        Locale locale = new Locale("ru", "RU");
        if (config.locale.equals(locale)) {
            breathControlText.setText(getString(R.string.BreathControl) + " " + 3);
        }
        instructText.setText(getString(R.string.test_exhale));
        time.setVisibility(View.INVISIBLE);
        timerImg.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        //set navigation
        //inspecting the activity implement the correct interface
        if (context instanceof Navigable) {
            navigable = (Navigable) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement Navigable");
        }
        bt = (BluetoothCommand) context;
    }

    @Override
    public void onStop() {
        super.onStop();
        timer.clear();
        // Disposes the subscription made in the matching onStart, so each start–stop cycle holds
        // at most one.
        disconnectWatcher.dispose();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The connection check does not return early, so the disconnect subscription is still made
        // below.
        if (!bt.isConnected()) {
            navigable.backTo(DeviceConnectFragment.TAG);
        }

        // Any disconnect event from the application's model sends the user back to the device
        // connect screen while this fragment is started.
        disconnectWatcher =
                ((CompactBTLE) Objects.requireNonNull(getActivity()).getApplication()).getDisconnectModel()
                        .onDisconnect()
                        .subscribe(disconnect -> navigable.backTo(DeviceConnectFragment.TAG));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        navigable = null;
        // Both references point at the same host, so both are cleared together.
        bt = null;
    }

    @Override
    public boolean onFragmentBackPressed() {
        // Going back ends the test by closing the connection before returning to the device
        // connect screen.
        bt.disconnect();
        navigable.backTo(DeviceConnectFragment.TAG);
        return false; //return true to lock back user
    }

}
