/*
 * Shows progress while connecting to the Bluetooth LE device, then moves to RecoveryFragment once
 * a connection is made. onAttach takes the host activity as the Navigable, BluetoothCommand and
 * Request interfaces. On the first onStart, checkBleClientState either starts a scan-and-connect
 * through the host, or shows the retry image and asks for location permission or for Bluetooth to
 * be turned on. Releasing a touch on the state image runs the same check again. After a
 * connection, a three-second timer moves on with the same BundleTransport; onStop clears that
 * timer. The saved firstTime flag makes later starts show the current state instead of connecting
 * again.
 */
package com.elmevia.compactbtle.breathtest;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.ybq.android.spinkit.SpinKitView;
import com.elmevia.compactbtle.CompactBTLE;
import com.elmevia.compactbtle.R;
import com.elmevia.compactbtle.helpers.BundleTransport;
import com.elmevia.compactbtle.helpers.SecondsTimer;
import com.elmevia.compactbtle.interfaces.BluetoothCommand;
import com.elmevia.compactbtle.interfaces.Navigable;
import com.elmevia.compactbtle.interfaces.Request;
import com.elmevia.compactbtle.interfaces.Returnable;
import com.polidea.rxandroidble2.RxBleClient;

import timber.log.Timber;

/**
 * Fragment that is visible when connecting to the device
 */
public class DeviceConnectFragment extends Fragment implements Returnable {
    /**
     * Tag other fragments pass to backTo to return to this screen; RecoveryFragment uses it when
     * the connection drops.
     */
    public static final String TAG = DeviceConnectFragment.class.getName();
    /**
     * Request code sent with the system intent that asks the user to turn Bluetooth on.
     */
    private static final int REQUEST_ENABLE_BT = 1;

    private static final String KEY_FIRSTTIME = "first_time";

    /**
     * Seconds the check mark stays visible before moving to RecoveryFragment.
     */
    private static final int NAVIGATION_WAIT = 3;
    /**
     * True until the first onStart has run the connection check; it is saved in
     * onSaveInstanceState and restored in onActivityCreated, so a recreated fragment does not
     * start a second automatic connect.
     */
    private boolean firstTime = true;
    /**
     * Read from the arguments in onCreate and passed unchanged to RecoveryFragment.
     */
    BundleTransport bundleTransport;
    private RxBleClient rxBleClient;
    private ImageView state;
    private SpinKitView progress;
    private BluetoothCommand ble;
    private Navigable navigable;
    private Request req;
    /**
     * One timer instance holds the pending navigation, so clearing it in onStop affects whichever
     * wait is armed.
     */
    private SecondsTimer timer = new SecondsTimer();
    private MaterialDialog locationPopUp;

    //will stop scanning after 20 seconds
    private static final int SCAN_SECONDS = 20;
    /**
     * The bundle is stored under "key", which onCreate reads back; onStart calls
     * bundleTransport.toString(), so the fragment needs to be built here with a non-null bundle.
     */
    public static DeviceConnectFragment newInstance(BundleTransport bundle) {
        DeviceConnectFragment fragment = new DeviceConnectFragment();
        Bundle args = new Bundle();
        args.putParcelable("key", bundle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Its state decides whether checkBleClientState connects or takes the permission path.
        rxBleClient = CompactBTLE.getRxBleClient();
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            this.bundleTransport = getArguments().getParcelable("key");
            Timber.d("BundleTransport exists? %b",bundleTransport != null );
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Shows the home item on this screen; RecoveryFragment hides it again.
        MenuItem home = menu.findItem(R.id.item_home);
        home.setVisible(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_device_connect, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //region setup view items
        state = getView().findViewById(R.id.imageState);
        progress = getView().findViewById(R.id.Progress);
        //endregion

        state.setOnClickListener(v -> Timber.d("onclick connection status %s", String.valueOf(ble.isConnected())));

        // Dims the image while pressed and restores it on release; returning false does not
        // consume the event, so the click listener above still runs.
        state.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        state.setAlpha(.6f);
                        break;
                    case MotionEvent.ACTION_UP:
                        state.setAlpha(1.0f);
                        // The check does nothing while connected, so tapping the check mark does
                        // not reconnect.
                        checkBleClientState();
                        break;
                }
                return false;
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Timber.d("Attached");
        // Only Navigable is checked; the later casts to BluetoothCommand and Request throw
        // ClassCastException if the host lacks them.
        if (context instanceof Navigable)
            navigable = (Navigable) context;
        else
            throw new RuntimeException(context.toString() + " must implement Navigable");

        ble = (BluetoothCommand) context;

        req = (Request) context;

    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops a pending move to RecoveryFragment while the fragment is stopped; onStart re-arms
        // it if the device is still connected.
        timer.clear();
    }

    @Override
    public void onStart() {
        super.onStart();
        navigable.setTitle(getString(R.string.connect_title));
        Timber.d(bundleTransport.toString());

        Timber.d("First time: %s", String.valueOf(firstTime));

        // Only the first start connects automatically; later starts, such as coming back by
        // backTo, show the check mark and re-arm navigation, or show the retry image.
        if (firstTime) {
            checkBleClientState();
            firstTime = false;
        } else {
            if (ble.isConnected()) {
                setFinishedView();
                timer.setTime(NAVIGATION_WAIT, () -> navigable.moveTo(RecoveryFragment.newInstance(bundleTransport)));
            } else {
                setRetryView();
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dismisses the location dialog so it does not stay on screen after the fragment leaves
        // its host.
        if (locationPopUp != null) locationPopUp.dismiss();

        Timber.d("Detached");
    }


    @Override
    public boolean onFragmentBackPressed() {
        // Stops any scan still running and drops the connection before going back.
        ble.stopScan();
        ble.disconnect();
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(KEY_FIRSTTIME,firstTime);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Null on a fresh creation, so firstTime keeps its initial true.
        if(savedInstanceState != null ){
            firstTime = savedInstanceState.getBoolean(KEY_FIRSTTIME);
        }
    }

    /**
     * Nothing happens while connected. A READY client shows the spinner and connects; any other
     * state shows the retry image and asks the user to fix the cause.
     */
    private void checkBleClientState() {
        if (!ble.isConnected()) {
            if (rxBleClient.getState() == RxBleClient.State.READY) {
                setConnectView();
                tryConnect();
            } else {
                setRetryView();
                checkPermissions();
            }
        }
    }

    private void checkPermissions() {

        if (rxBleClient.getState() == RxBleClient.State.LOCATION_PERMISSION_NOT_GRANTED) {
            // A new dialog is built only when none is showing, so repeated retries do not stack
            // dialogs; because it cannot be cancelled, the user has to press Okay, which asks the
            // host to request location permission.
            if (locationPopUp == null || !locationPopUp.isShowing())
                locationPopUp = new MaterialDialog.Builder(getContext())
                        .backgroundColor(getContext().getResources().getColor(R.color.Turquoise))
                        .title(getContext().getResources().getString(R.string.Location_Title))
                        .content(getContext().getResources().getString(R.string.Location_Content))
                        .positiveText("Okay")
                        .onPositive((dialog, which) -> req.requestLocationPermission(getActivity()))
                        .positiveColor(Color.BLUE)
                        .contentColor(getContext().getResources().getColor(R.color.Off_Black))
                        .cancelable(false)
                        .show();
        }

        // Asks the user through the system dialog to enable Bluetooth; tapping retry afterwards
        // reruns the check.
        if (rxBleClient.getState() == RxBleClient.State.BLUETOOTH_NOT_ENABLED) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        }

    }

    private void tryConnect() {

        setConnectView();
        // Scans for up to SCAN_SECONDS (20) and connects; on success the check mark shows and
        // after NAVIGATION_WAIT (3) seconds the app moves to RecoveryFragment, while on failure
        // the retry image is shown for another attempt.
        ble.scanThenConnect(SCAN_SECONDS, true, (connected, candidate) -> {
            Timber.d("Ble callback 'connected' %s", String.valueOf(connected));
            Timber.d("BLE state: %s", String.valueOf(ble.isConnected()));
                    if (connected) {
                        setFinishedView();
                        timer.setTime(NAVIGATION_WAIT, () -> navigable.moveTo(RecoveryFragment.newInstance(bundleTransport)));
                    } else {
                        setRetryView();

                    }
                }
        );
    }

    //region view manipulation
    public void setRetryView() {
        Timber.d("Retry button visible");
        // Each view method switches between the spinner and the state image; the tag records which
        // drawable the image currently shows.
        progress.setVisibility(View.INVISIBLE);
        state.setVisibility(View.VISIBLE);
        state.setImageResource(R.drawable.retry);
        state.setTag(R.drawable.retry);
    }

    public void setConnectView() {
        Timber.d("Connect image visible");
        progress.setVisibility(View.VISIBLE);
        state.setVisibility(View.INVISIBLE);
    }

    public void setFinishedView() {
        Timber.d("Checkmark visible");
        progress.setVisibility(View.INVISIBLE);
        state.setVisibility(View.VISIBLE);
        state.setImageResource(R.drawable.check);
        state.setTag(R.drawable.check);
    }
    //endregion
}
