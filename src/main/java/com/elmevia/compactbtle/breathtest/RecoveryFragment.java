/*
 * Runs after a connection to decide whether the sensor needs a recovery wait before the test, then
 * moves to TestFragment. onViewCreated starts a rotating image and calls checkDeviceRecoveryState.
 * That method enables the sensor, waits five seconds, reads PPM three times one second apart and
 * reports whether the last reading is above 5. If it is, the sensor is disabled and a 30-second
 * countdown runs before the test; otherwise the test starts at once. Any failure shows a dialog
 * that disconnects and returns home. While the fragment is started, a disconnect subscription
 * sends the user back to DeviceConnectFragment; onDestroyView cancels the timers.
 */
package com.elmevia.compactbtle.breathtest;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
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

import java.util.Objects;

import timber.log.Timber;

public class RecoveryFragment extends Fragment implements Returnable {

    private BluetoothCommand bt;
    private Navigable navigable;
    private Menu menu;
    BundleTransport bundleTransport;
    private ImageView ImageViewRecovery;
    private Animation rotation;
    /**
     * The five-second wait after enabling the sensor; like recoveryTimer it is null until started,
     * which is why cancelTimers checks both.
     */
    private CountDownTimer sensorCountdown;
    private CountDownTimer recoveryTimer;
    /**
     * Subscription made in onStart and disposed in onStop.
     */
    private Disposable disconnectWatcher;
    private TextView tv;
    private SecondsTimer timer = new SecondsTimer();
    /**
     * Counts the reads recoveryCheckReadLoop has completed and is compared with its readCount.
     */
    private int CurrentReadingTime = 0;
    /**
     * Seconds the read chain waits before each PPM read.
     */
    private static final int   BASELINE_READ_RATE = 1;


    /**
     * Values written to the on/off characteristic: ENABLE before the baseline reads, DISABLE
     * before the recovery wait.
     */
    private static final byte[] ENABLE = {0x01};
    private static final byte[] DISABLE = {0x00};

    public static RecoveryFragment newInstance(BundleTransport bundle) {
        RecoveryFragment fragment = new RecoveryFragment();
        Bundle args = new Bundle();
        args.putParcelable("key", bundle);
        fragment.setArguments(args);
        return fragment;
    }

    public RecoveryFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The options menu is only enabled when arguments were supplied.
            setHasOptionsMenu(true);
            this.bundleTransport = getArguments().getParcelable("key");
            Timber.d("BundleTransport exists? %b", bundleTransport != null);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_recovery, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImageViewRecovery = view.findViewById(R.id.recoveryTimer);
        tv = view.findViewById(R.id.Recovery_Text);
        navigable.setTitle(getString(R.string.test_title));
        // Starts before the check so the image turns through the five-second wait and the reads.
        startTimerAnimation();
        checkDeviceRecoveryState((success, needsRecovery) -> {
            if (success) {
                if (needsRecovery) {
                    // The completion of this write is only logged; the recovery countdown starts
                    // without waiting for it.
                    bt.write(UUIDConstants.ON_OFF_CHARACTERISTIC, DISABLE, (finish) -> Timber.i("Sensor Disabled"));
                    recovery((complete, notneeded) -> {
                        if (complete) {
                            // recovery() only ever reports (true, false), so a finished countdown
                            // always moves on to the test.
                            if (!notneeded) {
                                ImageViewRecovery.clearAnimation();
                                navigable.moveTo(TestFragment.newInstance(bundleTransport));
                            }
                        } else {
                            AlertDialog.Builder retryErrorBuilder = new AlertDialog.Builder(getContext());
                            retryErrorBuilder.setMessage(getString(R.string.GenericTestError));

                            retryErrorBuilder.setPositiveButton(getString(R.string.Ok), (dialog, which) -> {
                                bt.disconnect();
                                navigable.moveTo(HomeFragment.newInstance());
                                dialog.dismiss();

                            });
                            retryErrorBuilder.show();
                        }

                    });


                } else {
                    ImageViewRecovery.clearAnimation();
                    navigable.moveTo(TestFragment.newInstance(bundleTransport));
                }
            } else {
                //Not Success
                AlertDialog.Builder errorBuilder = new AlertDialog.Builder(getContext());
                errorBuilder.setMessage(getString(R.string.GenericTestError));

                errorBuilder.setPositiveButton(getString(R.string.Ok), (dialog, which) -> {
                    bt.disconnect();
                    navigable.moveTo(HomeFragment.newInstance());
                    dialog.dismiss();
                });
                errorBuilder.show();
            }
        });
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        this.menu = menu;
        MenuItem home = menu.findItem(R.id.item_home);
        // Hides the home item that DeviceConnectFragment shows.
        home.setVisible(false);

    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_home:
                // Disconnects before the selection goes on to super, so leaving through home also
                // drops the link.
                bt.disconnect();
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
        // Ends the disconnect subscription made in onStart.
        disconnectWatcher.dispose();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Without a connection the user goes back to the connect screen; the subscription below is
        // still made.
        if (!bt.isConnected()) {
                navigable.backTo(DeviceConnectFragment.TAG);
        }
        // Every disconnect reported while the fragment is started sends the user back to
        // DeviceConnectFragment.
        disconnectWatcher = ((CompactBTLE) Objects.requireNonNull(getActivity()).getApplication()).getDisconnectModel().onDisconnect().subscribe(disconnected -> navigable.backTo(DeviceConnectFragment.TAG));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cancels the countdowns and the read timer so their callbacks do not touch a destroyed
        // view.
        cancelTimers();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        navigable = null;
        bt = null;
    }

    @Override
    public boolean onFragmentBackPressed() {
        // Drops the connection before going back to the home screen.
        bt.disconnect();
        navigable.backTo(HomeFragment.TAG);
        return false;
    }

    private void checkDeviceRecoveryState(RecoveryState state) {

        // A failed enable reports (false, false) straight away. A successful one waits 5000 ms,
        // with one-second ticks that only log, then takes 3 reads. A last reading of 8 reports
        // (true, true), a reading of 5 reports (true, false), and a failed read reports (false,
        // false).
        bt.write(UUIDConstants.ON_OFF_CHARACTERISTIC, ENABLE, (complete) -> {
            Timber.d("Enable Sensor Finish");
            if (complete) {
                sensorCountdown = new CountDownTimer(5000, 1000) {

                    public void onTick(long millisUntilFinished) {
                        Timber.d("Recovery Countdown remaining seconds: %s ", millisUntilFinished);
                    }

                    public void onFinish() {
                        recoveryCheckReadLoop(3, (finish, reading) -> {
                            if (finish) {
                                if (reading > 5) {
                                    state.OnComplete(true, true);
                                } else {
                                    state.OnComplete(true, false);
                                }
                            } else {
                                state.OnComplete(false, false);
                            }
                        });
                    }
                }.start();
            } else {
                state.OnComplete(false, false);
            }

        });
    }

    final void recoveryCheckReadLoop(int readCount, final ReadingComplete complete) {
        // Chains reads through the timer rather than a loop. CurrentReadingTime is never reset, so
        // a second call in the same instance finishes after one read. A read that throws ends the
        // chain as a failure, and one that arrives after the user has left is dropped.
        timer.setTime(BASELINE_READ_RATE, () -> bt.read(UUIDConstants.PPM_CHARACTERISTIC, (byte[] bs) -> {
            if (!isAdded()) return;
            try {
                // A conversion failure is caught below and ends the chain as a failure.
                int reading = ByteUtils.uInt(bs);
                Timber.d("Reading: %s", reading);
                CurrentReadingTime++;

                // With readCount 3, reads one and two schedule the next read; the third completes
                // with its own value, so only the last reading reaches the caller.
                if (CurrentReadingTime >= readCount) {
                    complete.OnComplete(true, reading);
                } else {
                    recoveryCheckReadLoop(readCount, complete);
                }
            } catch (Exception e) {
                complete.OnComplete(false, 0);
            }
        }));


    }

    private void recovery(final RecoveryState callback) {
        int thirtyseconds = 30000;
        // Waits 30 seconds; the ten-second ticks do nothing. onFinish stops the rotation and
        // reports (true, false).
        recoveryTimer = new CountDownTimer(thirtyseconds, 10000) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                ImageViewRecovery.clearAnimation();
                callback.OnComplete(true, false);
            }
        }.start();

    }

    private void startTimerAnimation() {
        rotation = AnimationUtils.loadAnimation(Objects.requireNonNull(getActivity()), R.anim.rotate);
        // Keeps the image at the animation's end state instead of snapping back when the animation
        // ends.
        rotation.setFillAfter(true);
        ImageViewRecovery.startAnimation(rotation);

    }

    /**
     * The first argument says whether the steps succeeded; recovery() uses the second argument for
     * whether recovery was not needed, whereas checkDeviceRecoveryState uses it for whether
     * recovery is needed.
     */
    public interface RecoveryState {
        public void OnComplete(Boolean complete, boolean needsRecovery);
    }

    /**
     * finished is false when a read failed, and reading is then 0.
     */
    public interface ReadingComplete {
        public void OnComplete(Boolean finished, int reading);
    }

    /**
     * Both countdowns are null until they have started, so each is checked before cancelling; the
     * read chain's timer is cleared too.
     */
    private void cancelTimers() {
        if (recoveryTimer != null)
            recoveryTimer.cancel();
        if (sensorCountdown != null)
            sensorCountdown.cancel();
        timer.clear();
    }
}
