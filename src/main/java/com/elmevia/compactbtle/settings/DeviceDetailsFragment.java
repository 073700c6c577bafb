/*
 * Device screen that connects to the breath device over Bluetooth and shows the link status,
 * serial number and battery level. onAttach takes three roles from the host activity (navigation,
 * the Bluetooth link and permission requests), and onCreate takes the RxBleClient from the
 * application. A tap on the connect button while disconnected checks the client state: a ready
 * client starts a scan and connect, and any other state leads to a permission dialog or the system
 * Bluetooth enable prompt. A tap while connected drops the link. Three view methods switch the
 * widgets between the disconnected, connecting and connected states, and the home menu item and
 * the back press both disconnect.
 */
package com.elmevia.compactbtle.settings;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.elmevia.compactbtle.CompactBTLE;
import com.elmevia.compactbtle.R;
import com.elmevia.compactbtle.helpers.CompactDevice;
import com.elmevia.compactbtle.interfaces.BluetoothCommand;
import com.elmevia.compactbtle.interfaces.Navigable;
import com.elmevia.compactbtle.interfaces.Request;
import com.elmevia.compactbtle.interfaces.Returnable;
import com.polidea.rxandroidble2.RxBleClient;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class DeviceDetailsFragment extends Fragment implements Returnable {
    /**
     * Request code passed with the system enable-Bluetooth intent.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Length of the scan window handed to scanThenConnect.
     */
    private static final int SCAN_SECONDS = 20;
    /**
     * Battery display bands, also listed in the BatteryState annotation; OFF is used only for the
     * disconnected view.
     */
    public static final int OFF = 0;
    public static final int LOW = 1;
    public static final int MEDIUM = 2;
    public static final int HIGH = 3;

    private Navigable navigable;
    private RxBleClient rxBleClient;
    private Button connectButton;
    private ProgressBar progressBar;
    private TextView connectStatusText, serialText;
    private ImageView batteryImage;
    private Request req;
    private BluetoothCommand ble;
    private MaterialDialog locationPopUp;

    public DeviceDetailsFragment() {
    }

    public static DeviceDetailsFragment newInstance() {

        return new DeviceDetailsFragment();

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The client's state drives the choice between scanning and prompting in
        // checkBleClientState and checkPermissions.
        rxBleClient = CompactBTLE.getRxBleClient();
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.item_home).setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.item_home) {
            // Leaving for home drops the Bluetooth link, then the superclass result is returned
            // unchanged.
            ble.disconnect();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_device_details, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        navigable.setTitle(getString(R.string.details_title));
        batteryImage = view.findViewById(R.id.battery_view);
        connectButton = view.findViewById(R.id.connect_button);
        connectStatusText = view.findViewById(R.id.connection_status_text);
        serialText = view.findViewById(R.id.serial_text);
        progressBar = view.findViewById(R.id.progress_bar);
        // Starts in the disconnected state; onStart shows the link if one is up.
        setDisconnectedView();

        connectButton.setOnClickListener(v -> {
            // The button toggles. When disconnected it goes through the client-state check; when
            // connected it resets the view first and then calls disconnect.
            if (!ble.isConnected()) {
                checkBleClientState();
            } else {
                setDisconnectedView();
                ble.disconnect();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs each time the screen becomes visible again, so the view is brought in line
        // with the current link state.
        if (!ble.isConnected()) {
            setDisconnectedView();
        } else {
            // A live link is reported at once, with the device kept from its connection.
            tryConnect();
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Navigable) {
            navigable = (Navigable) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement Navigable");
        }
        // These casts are unchecked, so a host that is Navigable but lacks BluetoothCommand or
        // Request fails here with ClassCastException.
        ble = (BluetoothCommand) context;
        req = (Request) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        navigable = null;
        // Dismissing the dialog keeps it from outliving the fragment; ble and req are not cleared.
        if (locationPopUp != null) locationPopUp.dismiss();
    }

    @Override
    public boolean onFragmentBackPressed() {
        // A back press disconnects and returns true to the dispatcher.
        ble.disconnect();
        return true;
    }

    private void checkPermissions() {
        // The location dialog appears only while permission is missing. It cannot be cancelled, so
        // its single button, which asks the host to request the permission, is the only way out.
        if (rxBleClient.getState() == RxBleClient.State.LOCATION_PERMISSION_NOT_GRANTED) {
            // Skips building a second dialog while one is already on screen.
            if (locationPopUp == null || !locationPopUp.isShowing()) {
                locationPopUp = new MaterialDialog.Builder(getContext())
                        .backgroundColor(getContext().getResources().getColor(R.color.Turquoise))
                        .title(getContext().getResources().getString(R.string.Location_Title))
                        .content(getContext().getResources().getString(R.string.Location_Content))
                        .positiveText("Okay")
                        .onPositive((dialog, action) -> req.requestLocationPermission(getActivity()))
                        .positiveColor(Color.BLUE)
                        .contentColor(getContext().getResources().getColor(R.color.Off_Black))
                        .cancelable(false)
                        .show();
            }
        }

        // A separate check, not an else branch: the client state is read again and, if Bluetooth
        // is off, the system prompt to enable it is started.
        if (rxBleClient.getState() == RxBleClient.State.BLUETOOTH_NOT_ENABLED) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
    }

    private void checkBleClientState() {
        if (!ble.isConnected()) {
            // Only READY starts a scan. Every other state resets the view and goes to
            // checkPermissions, which acts on just two of those states.
            if (rxBleClient.getState() == RxBleClient.State.READY) {
                // start scanning
                setConnectingView();
                tryConnect();
            } else {
                // RxBleClient not ready
                setDisconnectedView();
                // For client states other than the two checked there, nothing further happens.
                checkPermissions();
            }
        }
    }

    private void tryConnect() {
        setConnectingView();
        // Passes false for maxRange. The isAdded check in the callback drops a result that arrives
        // after the fragment has left, when its views and getString can no longer be used.
        ble.scanThenConnect(SCAN_SECONDS, false, (boolean success, CompactDevice device) -> {
            // called once the scan and connection attempt have finished
            if (!isAdded())
                return;
            // On success the device's battery band and serial are shown; on failure the screen
            // goes back to the disconnected state.
            if (success) {
                setConnectedView(device);
            } else {
                setDisconnectedView();
            }
        });

    }

    /**
     * Limits the ints passed to setBatteryState to the four constants; with SOURCE retention this
     * is checked by lint only and leaves nothing at runtime.
     */
    @IntDef({OFF, LOW, MEDIUM, HIGH})
    @Retention(RetentionPolicy.SOURCE)
    public @interface BatteryState {

    }

    /**
     * Maps a percentage to a band: 67 or more is HIGH, 34 to 66 MEDIUM, and anything lower,
     * including negatives, LOW; it never returns OFF. For example 66 gives MEDIUM and 33 gives
     * LOW.
     */
    public static int batteryToState(int percent) {
        if (percent >= 67)  return HIGH;
        if (percent >= 34)  return MEDIUM;
        return LOW;
    }

    private void setBatteryState(@BatteryState int state) {
        // A value outside the four constants leaves the current image as it is.
        switch (state) {
            case HIGH:
                batteryImage.setImageResource(R.drawable.ic_battery_green);
                break;
            case MEDIUM:
                batteryImage.setImageResource(R.drawable.ic_battery_yellow);
                break;
            case LOW:
                batteryImage.setImageResource(R.drawable.ic_battery_red);
                break;
            case OFF:
                batteryImage.setImageResource(R.drawable.ic_battery_none);
                break;
        }
    }

    /**
     * Clears the serial and shows the no-battery image, so nothing from the last device stays on
     * screen.
     */
    private void setDisconnectedView() {
        connectStatusText.setText(getString(R.string.details_disconnected));
        connectButton.setEnabled(true);
        connectButton.setText(getString(R.string.details_connect));
        progressBar.setVisibility(View.INVISIBLE);
        serialText.setText("");
        setBatteryState(OFF);
    }

    /**
     * The button is disabled and blanked while a connection attempt runs, so a second attempt
     * cannot start; the battery image and serial are left as they are.
     */
    private void setConnectingView() {
        connectStatusText.setText(getString(R.string.details_connecting));
        progressBar.setVisibility(View.VISIBLE);
        connectButton.setText("");
        connectButton.setEnabled(false);
    }

    private void setConnectedView(CompactDevice compactDevice) {
        connectStatusText.setText(getString(R.string.details_connected));
        connectButton.setEnabled(true);
        connectButton.setText(getString(R.string.details_disconnect));
        progressBar.setVisibility(View.INVISIBLE);
        // The battery percentage read from the device is converted to a band before the image is
        // picked.
        setBatteryState( batteryToState(compactDevice.getBatteryLevel()));
        serialText.setText(compactDevice.getSerial());
    }
}
