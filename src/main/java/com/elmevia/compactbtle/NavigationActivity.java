/*
 * Hosts the app's single fragment container and serves as the navigation, Bluetooth LE and request
 * hub that fragments call through Navigable, BluetoothCommand and Request. A device-name-filtered
 * scan runs until the first match or a timeout. The match becomes bleDevice, and one shared
 * connection observable is built for it. Services are then discovered and the serial number and
 * battery are read before the caller's ConnectCallback hears the outcome. Later reads, writes and
 * notifications all subscribe to that same connectionObservable, and their subscriptions sit in
 * one CompositeDisposable that onStop clears. Navigation keeps HomeFragment as the unstacked base
 * with the action bar hidden, and pushes other fragments onto the back stack with the bar shown.
 */
package com.elmevia.compactbtle;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.jakewharton.rx.ReplayingShare;
import com.elmevia.compactbtle.helpers.ByteUtils;
import com.elmevia.compactbtle.helpers.CompactDevice;
import com.elmevia.compactbtle.helpers.DisconnectModel;
import com.elmevia.compactbtle.helpers.UUIDConstants;
import com.elmevia.compactbtle.interfaces.BluetoothCommand;
import com.elmevia.compactbtle.interfaces.Navigable;
import com.elmevia.compactbtle.interfaces.Request;
import com.elmevia.compactbtle.interfaces.Returnable;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.exceptions.BleScanException;
import com.polidea.rxandroidble2.scan.ScanFilter;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.polidea.rxandroidble2.scan.ScanSettings;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;

import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class NavigationActivity extends AppCompatActivity implements Navigable, BluetoothCommand, Request {
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int PERMISSION_REQUEST_LOCATION = 400;

    /**
     * Same permission as PERMISSION_REQUEST_LOCATION but a different request code: the public
     * requestLocationPermission(Activity) uses this one and the private overload uses the other,
     * so results arrive under whichever code the calling path used.
     */
    private static final int REQUEST_PERMISSION_FINE_LOCATION = 9358;

    /**
     * Count of consecutive notification readings that fail to rise BASELINE_ACCURACY above the
     * baseline before the CO model is finished; SECONDS_NOTIFY caps the notification stream, and
     * readLoop stops 3 seconds earlier.
     */
    private static final int STABILITY_REQUIREMENT = 7;
    private static final int BASELINE_ACCURACY = 3;
    private static final int SECONDS_NOTIFY = 30;

    /**
     * Passed to ScanFilter.setDeviceName, which matches the advertised name as a whole rather than
     * as a prefix.
     */
    private static final String DEVICE_NAME_FILTER = "Compact";

    /**
     * One-byte payloads that enableDevice and disableDevice write to ON_OFF_CHARACTERISTIC.
     */
    private static final byte[] ENABLE_DEVICE = {0x01};
    private static final byte[] DISABLE_DEVICE = {0x00};

    /**
     * Assigned only in prepareConnection and not cleared afterwards, so isConnected and
     * isConnecting keep reporting the state of the last device found.
     */
    private RxBleDevice bleDevice;
    /**
     * Null until prepareConnection builds it. Read, write and notify dereference it whenever
     * isConnected is true.
     */
    private Observable<RxBleConnection> connectionObservable;

    private CompositeDisposable disposables;
    private PublishSubject<Long> clickSubject;
    private RxBleClient rxBleClient;
    private DisconnectModel disconnectModel;
    private CompactDevice compactDevice;

    /**
     * Non-null exactly while a scan stream is live; doFinally in startScan resets it, and
     * isScanning depends on that.
     */
    private Disposable scanDisposable;
    private Disposable menuObservable;

    private boolean isFirstTime;

    /**
     * Measurement state for updateNotifyResult, reset by startPPMNotification before each
     * notification run.
     */
    private int maxPPM = 0;
    private int stability = 0;
    private SharedPreferences prefs;

    int baseline = 0;
    /**
     * -1 is a sentinel meaning readLoop has not received its first reading yet.
     */
    int readLoopLastReading = 0;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Timber.d(  "onCreate()");

        setContentView(R.layout.activity_navigation);

        clickSubject = PublishSubject.create();

        // Grab RxBleClient and model references
        rxBleClient = CompactBTLE.getRxBleClient();
        // The app-wide model whose onDisconnect signal ends the shared connection through
        // takeUntil in prepareConnection.
        disconnectModel = ((CompactBTLE) getApplication()).getDisconnectModel();

        disposables = new CompositeDisposable();

        compactDevice = new CompactDevice();

        // Must be assigned before setLanguage, which reads the "language" key from these
        // preferences.
        prefs = getSharedPreferences("Standard", MODE_PRIVATE);

        setLanguage();

        Toolbar toolbar = findViewById(R.id.toolbar);
        configureToolbar(toolbar);
        setLanguage();

        // Only set the home fragment if the container is still empty.
        if (getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container)
                == null) {
            // After recreation the FragmentManager restores the previous container contents, so
            // replacing it unconditionally would discard the restored screen.
            setHomeAsBaseFragment();
        }
    }

    @Override protected void onStart() {
        super.onStart();

        Timber.d(  "onStart()");
        Timber.d(  "Scan status: %s", isScanning());
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.home_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.item_home: {

                // Take action when home is clicked

                Timber.d("Item icon %s", menuItem.getIcon().getCurrent().toString());

                // Both branches end in setHomeAsBaseFragment, because backTo treats
                // HomeFragment.TAG by rebuilding home rather than popping to it.
                if (getSupportFragmentManager().getBackStackEntryCount()==0) {

                    setHomeAsBaseFragment();

                } else {

                    backTo(HomeFragment.TAG);
                }

                // Returning home also drops any BLE link, with the disconnect toast when
                // connected.
                disconnect();
                break;
            }
        }

        return super.onOptionsItemSelected(menuItem);

    }

    @Override protected void onStop() {
        super.onStop();
        Timber.d(  "onStop()");
        Timber.d(  "Scan status: %s", (isScanning()) ? "true" : "false");
        Timber.d(  "Connection status: %s", (isConnected()) ? "true" : "false");


        if (isConnected()) {
            Toast.makeText(this, getString(R.string.disconnected_from), Toast.LENGTH_SHORT)
                    .show();
        }


        // The scan subscription is not held in disposables, so clear() alone would leave a running
        // scan alive.
        stopScan();

        // clear() rather than dispose() keeps the container usable after the next onStart. Every
        // subscriber of the shared connection is held here, so clearing also drops the connection,
        // and the next connection builds a new observable.
        disposables.clear();
        connectionObservable = null;

        if(menuObservable!=null) {

            menuObservable.dispose();
        }
    }

    /**
     * Navigation methods used by fragments to do transactions.
     */
    public void moveTo(Fragment fragment) {
        moveTo(fragment, null);
    }


    /**
     * Either a HomeFragment instance or the home tag resets the stack instead of pushing, because
     * the && binds before ||.
     */
    public void moveTo(Fragment fragment, String tag) {

        if(tag!=null && tag.equals(HomeFragment.TAG)||fragment instanceof HomeFragment) {
            // Hide the back arrow.

            Timber.d("Setting home as base");

            setHomeAsBaseFragment();

        } else {
            // The action bar hidden at home is shown for every pushed fragment.
            Objects.requireNonNull(getSupportActionBar()).show();
            getSupportActionBar().show();




            // The tag becomes the back-stack entry name that backTo later pops to; a null tag
            // pushes an unnamed entry that backTo cannot target.
            getSupportFragmentManager()
                    .beginTransaction()
                    // Animation block
                    .setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
                    .replace(R.id.fragment_container, fragment)
                    .addToBackStack(tag)
                    .commit();


            Timber.d("Tag %s", tag);

        }


    }


    public void backTo(String tag) {

        // tag must be non-null, since equals is called on it.
        if (tag.equals(HomeFragment.TAG)) {

            Timber.d("Moving to home");
            setHomeAsBaseFragment();

        } else {

            Timber.d("Moving through backstack to tag %s", tag);

            // Pop the stack
            getSupportFragmentManager()
                    .popBackStack(tag, 0);
            // Restore the back arrow.
            Objects.requireNonNull(getSupportActionBar()).show();

        }
    }

    /**
     * Overloads Activity.setTitle for String arguments and writes into the custom toolbar_title
     * view, because configureToolbar turns off the bar's own title.
     */
    public void setTitle(String title) {

        TextView toolbarTitle = findViewById(R.id.toolbar_title);

        toolbarTitle.setText(title);

    }

    /**
     * If you press the hardware back button we give the fragment that is in the
     * container a chance to deal with the back press. If it returns false then that means
     * the fragment dealt with it so we do nothing. Otherwise, no fragment dealt with it
     * so we let the activity (or rather super) deal with it.
     */
    @Override public void onBackPressed() {
        Fragment current
                = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        boolean baseImplementation = true;

        if (current instanceof Returnable) {
            baseImplementation = ((Returnable) current).onFragmentBackPressed();
        }

        if (baseImplementation) {
            super.onBackPressed();
            // An empty stack after the pop means home is showing, so the bar is hidden to match
            // setHomeAsBaseFragment.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0 && getSupportActionBar()!=null) {
                getSupportActionBar().hide();
            }
        }
    }

    /**
     * A public command for fragments to do scans.
     */
    @Override public void scanThenConnect(final int seconds, boolean enable, final ConnectCallback callback) {

        Timber.d("isConnected? %s", (isConnected()) ? "true" : "false");
        Timber.d("isConnecting? %s", (isConnecting()) ? "true" : "false");

        // A second call during a scan returns without invoking its own callback; only the first
        // caller's callback hears the result.
        if(isScanning()) {

            Timber.d("Already scanning.");

            return;
        }

        // Three cases: idle starts a scan, connected reports success at once with the current
        // compactDevice, and connecting falls through with no callback.
        if (!isConnected() && !isConnecting()) {
            // Scan and hook up.


            startScan(seconds, callback, scanResult -> {

                RxBleDevice foundBleDevice = scanResult.getBleDevice();

                Timber.d("FOUND device %s", foundBleDevice.getName());

                // A fresh CompactDevice per found device; its serial is a fixed literal until
                // readDeviceSettings overwrites it on this same object.
                compactDevice = new CompactDevice();
                compactDevice.setDeviceName(foundBleDevice.getName());
                compactDevice.setMacAddress(foundBleDevice.getMacAddress());
                compactDevice.setSerial("test");

                // CALLBACK_TYPE_ALL_MATCHES repeats results, so stopping on the first match keeps
                // this consumer from running again. Disposal is not completion, so the timeout
                // failure path in startScan does not fire.
                stopScan();

                // Must run first, because finalizeDeviceConnection subscribes to the
                // connectionObservable built here.
                prepareConnection(foundBleDevice);

                finalizeDeviceConnection(compactDevice,enable, callback);

            });

        } else if (isConnected()) {
            callback.finished(true, compactDevice);
        }
    }

    /**
     * A public command for fragments to drop the connection.
     */
    @Override public void disconnect() {

        Timber.d("Disconnect has been issued from fragment.");


        stopScan();

        if (isConnected()) {


            Toast.makeText(this, getString(R.string.disconnected_from), Toast.LENGTH_SHORT)
                    .show();

            // Firing the disconnect signal ends the shared connection through the takeUntil set up
            // in prepareConnection.
            disconnectModel.disconnect();
        }

        // Cleared so the next prepareConnection builds a new observable instead of reusing the
        // ended one.
        connectionObservable = null;

    }

    @Override public void startPPMNotification() {


        if (isConnected()) {

            // Starts a new measurement. With baseline 0, a first reading of 5 is at least 0 + 3,
            // so it becomes the baseline.
            maxPPM = 0;
            stability = 0;
            baseline = 0;

            prepareNotify(UUIDConstants.PPM_CHARACTERISTIC);

        } else {

            Timber.d("Notifications attempted but device not connected.");

        }
    }




    /**
     * Calls back true when the write succeeds, and false on a write error or if building the chain
     * throws; does nothing when not connected.
     */
    public void write(UUID charid, byte[] valueToWrite, OperationCallback<Boolean> callback) {

        if (isConnected()) {

            try {
                // firstOrError takes the current connection from the shared stream, so this
                // subscription ends after the single write.
                Disposable writeDisposable = connectionObservable.firstOrError()
                        .flatMap(rxBleConnection -> rxBleConnection.writeCharacteristic(charid,
                                valueToWrite))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(writecompleted -> callback.operation(true),
                                throwable -> callback.operation(false));

                disposables.add(writeDisposable);

            } catch (Exception e) {
                try {
                    // operation is declared to throw InterruptedException; the thread's interrupt
                    // flag is restored rather than dropped.
                    callback.operation(false);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
        } else {
            Timber.d("Not connected, so not writing.");
        }


    }


    /**
     * Delivers the value on the main thread; a failed read is only logged, and the callback is not
     * called on failure or when not connected.
     */
    public void read(UUID charid, OperationCallback<byte[]> callback){


        if(isConnected()) {

            try {
                Disposable readDisposable = connectionObservable.firstOrError()
                        .flatMap(rxBleConnection -> rxBleConnection.readCharacteristic(charid))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                value -> {

                                    callback.operation(value);

                                }, Timber::e);

                disposables.add(readDisposable);

            }catch (Exception e) {
            }
        } else {

            Timber.d("Not connected, so not reading.");

        }

    }



    @Override public void stopScan() {

        Timber.d("Stop scanning");

        // Only a live scan is disposed; doFinally in startScan then nulls scanDisposable.
        if (isScanning()) {
            scanDisposable.dispose();
        }
    }

    @Override public void requestLocationPermission(Activity activity) {

        // Uses the passed activity, so the permission result is delivered to that activity under
        // REQUEST_PERMISSION_FINE_LOCATION.
        ActivityCompat.requestPermissions(activity, new String[] {
                        Manifest.permission.ACCESS_FINE_LOCATION },
                REQUEST_PERMISSION_FINE_LOCATION);
    }

    private void configureToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> {
            Timber.d(  "Back arrow pressed");
            // Just go back to previous
            onBackPressed();
        });

        // Turn off the title text (we have a different one).
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowTitleEnabled(false);
    }


    private void popAllFragments() {
        // Pop fragments in container to start fresh.
        int count = getSupportFragmentManager().getBackStackEntryCount();
        // The count is taken once before popping, so each recorded entry is popped synchronously
        // in turn.
        for (int i = 0; i < count; i++) {
            getSupportFragmentManager().popBackStackImmediate();
        }
        if(getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    private void setHomeAsBaseFragment() {

        if(getSupportActionBar() != null) {
            getSupportActionBar().hide();
            // The up arrow is configured while hidden so it is in place when moveTo shows the bar
            // again.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        }

        setBaseFragment(HomeFragment.newInstance());
    }

    private void setBaseFragment(Fragment base) {

        Timber.d("Setting base fragment");
        // Pop fragments in container to start anew.
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        // The base is not added to the back stack, so back from home goes straight to the
        // activity's default handling.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, base)
                .commit();
    }



    private void prepareNotify(UUID characteristic) {

        if(isConnected()) {

            ((CompactBTLE) getApplication()).getCOModel().reset();

            // Unlike the one-shot reads, this stays subscribed to the connection stream; the
            // second flatMap flattens the Observable that setupNotification emits into its byte
            // arrays.
            Disposable notificationDisposable = connectionObservable
                    .flatMap(rxBleConnection ->rxBleConnection.setupNotification(characteristic))
                    .flatMap(notificationObservable -> notificationObservable)
                    .observeOn(AndroidSchedulers.mainThread())
                    .takeUntil(Observable.timer(SECONDS_NOTIFY, TimeUnit.SECONDS))
                    .subscribe(
                            (byte[] bytes) ->updateNotifyResult(characteristic, bytes),
                            throwable -> {
                                Timber.e(throwable);
                            });


            disposables.add(notificationDisposable);

        }

    }

    private void readLoop(UUID characteristic) {

        readLoopLastReading = -1;

        // Ticks at 3, 6, 9 … seconds until the 27-second timer ends the interval.
        Observable<Long> longObservable = Observable.interval(3, TimeUnit.SECONDS)
                .takeUntil(Observable.timer(SECONDS_NOTIFY-3, TimeUnit.SECONDS));

        Disposable disposable = longObservable
                .flatMap(tick->connectionObservable).flatMapSingle(rxBleConnection->rxBleConnection.readCharacteristic(characteristic))
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe (
                        bytes -> {

                            int reading = ByteUtils.uInt(bytes);

                            Timber.d("Received reading %d (baseline %d)",reading, baseline);

                            // The first reading only seeds the comparison value and is not
                            // reported.
                            if(readLoopLastReading==-1) {

                                readLoopLastReading = reading;
                                return;

                            }


                            // Readings within 3 of readLoopLastReading are reported. It is set
                            // only by the first reading, so every later reading is compared with
                            // that one: after a first reading of 10, 12 is reported and 14 is
                            // dropped.
                            int toleranceReading = readLoopLastReading + 3;

                            if(reading<=toleranceReading) {

                                int minToleranceReading = readLoopLastReading -3;

                                if (reading >= minToleranceReading) {
                                    // Handle reading.

                                    ((CompactBTLE) getApplication()).getCOModel().setPPM(reading, false);

                                }

                            }


                        }, throwable -> Timber.e(throwable));


        disposables.add(disposable);




    }


    private boolean isScanning() {
        return scanDisposable != null;
    }

    // Runtime permission request.
    private boolean hasPermissions() {
        // Launches the enable-Bluetooth request on every call, whatever the adapter state, before
        // the location check.
        requestBluetoothEnable();

        if (!hasLocationPermissions()) {

            requestLocationPermission();
            return false;
        }

        return true;
    }

    private void requestBluetoothEnable() {
        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                REQUEST_ENABLE_BT);
    }

    private boolean hasLocationPermissions() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void requestLocationPermission() {
        ActivityCompat.requestPermissions(this, new String[] {
                        Manifest.permission.ACCESS_FINE_LOCATION },
                PERMISSION_REQUEST_LOCATION);
    }

    // Using RX-ANDROID-BLE
    private void disableDevice( Consumer<byte[]> result, Consumer<Throwable> error) {

        Timber.d("Disabling device");

        // When not connected, neither consumer is called.
        if (isConnected()) {

            Disposable disposable = connectionObservable.firstOrError().flatMap(rxBleConnection -> {
                return rxBleConnection.writeCharacteristic(UUIDConstants.ON_OFF_CHARACTERISTIC,
                        DISABLE_DEVICE);
            }).observeOn(AndroidSchedulers.mainThread()).subscribe(result, error);

            disposables.add(disposable);
        }
    }

    private void enableDevice( Consumer<byte[]> result, Consumer<Throwable> error) {

        Timber.d("Enabling device");

        if (isConnected()) {

            Disposable disposable =
                    connectionObservable.firstOrError()
                            .flatMap(rxBleConnection -> rxBleConnection.writeCharacteristic(UUIDConstants.ON_OFF_CHARACTERISTIC,
                                    ENABLE_DEVICE))
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(result, error);

            disposables.add(disposable);
        }
    }

    /**
     * Pairs raw characteristic values combined by Single.zip; the two-argument constructor fills
     * third with a one-byte zero array.
     */
    private class Result {

        final byte[] first;
        final byte[] second;
        final byte[] third;

        Result(byte[] first, byte[] second, byte[] third) {

            this.first = first;
            this.second = second;
            this.third = third;

        }

        Result(byte[] first, byte[] second) {

            this.first = first;
            this.second = second;
            this.third = new byte[1];

        }

    }

    private void finalizeDeviceConnection(CompactDevice compactDevice, boolean enableOnConnect, final ConnectCallback connectcallback) {

        // Called right after prepareConnection, when the lazy connection has not yet been
        // subscribed. This subscription opens the link and keeps it, because flatMapSingle stays
        // on the connection stream.
        if(!isConnected()) {


            Timber.d("Start");

                Disposable disposable =
                        connectionObservable.flatMapSingle(RxBleConnection::discoverServices)
                 .observeOn(AndroidSchedulers.mainThread()).subscribeOn(AndroidSchedulers.mainThread()).subscribe(bleDeviceServices -> {

                        Timber.d("Characteristics queried");

                        // Device settings are read only after discovery succeeds; the connect
                        // callback is answered inside readDeviceSettings, not here.
                        readDeviceSettings(compactDevice,connectcallback);

                        // The enable write is issued after the settings reads are subscribed, on
                        // the same shared connection.
                        if (enableOnConnect) {
                            enableDevice(result -> {
                                Timber.d("Device was enabled.");
                            }, e -> {
                                Timber.e(e,"EnableDevice");
                            });
                        }
                    }, e -> {
                        // handle connection error somehow...

                        Timber.e(e,"finalizeDeviceConnection");


                        // Failure also fires the disconnect signal, which ends the shared
                        // connection, so the next connection builds a new observable.
                        connectcallback.finished(false, null);
                        disconnectModel.disconnect();
                        connectionObservable = null;

                    });

            disposables.add(disposable);
        }



    }

    private void readDeviceSettings(CompactDevice compactDevice, ConnectCallback connectcallback) {

        if (isConnected()) {

            Disposable disposable = connectionObservable.firstOrError().flatMap(rxBleConnection -> {

                // Both reads must succeed for zip to emit; a failure in either goes to the error
                // consumer and reports failure.
                return Single.zip(rxBleConnection.readCharacteristic(UUIDConstants.SERIALNUMBER_CHARACTERISTIC),
                        rxBleConnection.readCharacteristic(UUIDConstants.BATTERY_CHARACTERISTIC),
                        (first, second) -> new Result(first, second));
            })

                    .observeOn(AndroidSchedulers.mainThread()).subscribe(result -> {

                                Timber.d("Battery voltage reading %d", ByteUtils.uInt(result.second));

                                StringBuilder value = new StringBuilder();

                                for(byte serialByte: result.first){

                                    value.append((char) serialByte);

                                }

                                compactDevice.setSerial(value.toString());
                                compactDevice.setVoltage(ByteUtils.uInt(result.second));

                                // The only success report of a new connection, sent after both
                                // reads and with serial and voltage filled in.
                                connectcallback.finished(true,compactDevice);
                            },

                            e -> {
                                Timber.d(e,"readDeviceSettings");

                                connectcallback.finished(false, null);
                            });

            disposables.add(disposable);


        }
    }

    private void updateNotifyResult(UUID characteristic, byte[] bytes) {

        Timber.d("Begin update");

        // The test compares references, so it matches only when the same UUIDConstants instance is
        // passed, as startPPMNotification does.
        if(characteristic ==UUIDConstants.PPM_CHARACTERISTIC){

            // Payloads shorter than two bytes are ignored entirely.
            if(bytes.length>=2) {

                int reading = ByteUtils.uInt(bytes);

                Timber.d("Received reading %d (baseline %d)",reading, baseline);

                // The CO model receives the running maximum, not the raw reading.
                if(reading>maxPPM){

                    maxPPM =  reading;

                }

                ((CompactBTLE) getApplication()).getCOModel().setPPM(maxPPM, true);

                // Example with baseline 0: readings 5, 6, 7, 9 give baseline 5 (stability 0), then
                // stability 1 and 2, then 9 ≥ 5 + 3 resets to baseline 9 and stability 0.
                if(reading>=baseline+BASELINE_ACCURACY) {

                    stability=0;
                    baseline = reading;

                } else {

                    stability++;

                    // Because of >=, finish is called on the seventh non-rising reading and again
                    // on each one after it until the stream times out or a rise resets stability.
                    if(stability>=STABILITY_REQUIREMENT) {
                        // Stability achieved. End notification stream.

                        ((CompactBTLE) getApplication()).getCOModel().finish();

                    }

                }

            }

        }

    }

    @Override public boolean isConnected() {

        return bleDevice !=null && bleDevice.getConnectionState() == RxBleConnection.RxBleConnectionState.CONNECTED;
    }

    private boolean isConnecting() {

        return bleDevice !=null && bleDevice.getConnectionState() == RxBleConnection.RxBleConnectionState.CONNECTING;

    }


    /**
     * The scan ends after timeoutSeconds. Completing without a match reports false, and errors
     * also report false.
     */
    private void startScan(final int timeoutSeconds, final ConnectCallback callback,
            Consumer<ScanResult> onSuccess) {


        Timber.d("startScan() called for %d seconds", timeoutSeconds);
        Timber.d("Scanning: %s",  (isScanning()) ? "true" : "false");

        if (isScanning()) {
            return;
        }

        Timber.d("Begin scan");



        scanDisposable = rxBleClient.scanBleDevices(
                 new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                        .build(),
                new ScanFilter.Builder()
                        .setDeviceName(DEVICE_NAME_FILTER)
                        .build()
        ).take(timeoutSeconds, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {
                    // Set disposable to null on finish of event stream.
                    scanDisposable = null;
                })
                .doOnComplete(() -> {
                    Timber.d("Scanning failed");


                    callback.finished(false,null);


                })

                .subscribe(onSuccess,

                        e -> {
                            // A throttle error shows a toast, other BleScanException reasons are
                            // not logged, and other errors are logged; every error reports
                            // failure.
                            if (e instanceof BleScanException) {
                                if (((BleScanException) e).getReason() == BleScanException.UNDOCUMENTED_SCAN_THROTTLE) {
                                    Toast.makeText(this,
                                            "App is scanning too often - please try again in a minute.",
                                            Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Timber.e(e);
                            }

                            callback.finished(false,null);

                        });


    }

    private void stopServicesQuery() {

        Timber.d("Stop service discovery");
    }


    private void prepareConnection(RxBleDevice device) {

        bleDevice = device;
        Timber.d(String.format("connecting to %s [%s]", bleDevice.getName(), bleDevice.getMacAddress()));


        // Built once per connection. disconnect(), onStop and a failed connection clear the field so
        // the next device gets a fresh observable.
        if (connectionObservable == null) {

            // With autoConnect false the connection attempt is direct. ReplayingShare shares one
            // upstream connection among all subscribers and replays the latest RxBleConnection to
            // late ones.
            connectionObservable = bleDevice.establishConnection(
                    false) // <-- autoConnect flag
                    .takeUntil(disconnectModel.onDisconnect())
                    .compose(ReplayingShare.instance());

        }

    }

    private void setLanguage() {

        // A stored value matching no case leaves the locale as it is.
        String language = prefs.getString("language", "");

        Timber.d("Language =" + language);

        Resources res = getBaseContext().getResources();
        // Change locale settings in the app.
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();


        switch (language) {

            case "English":

                // Locale.UK carries language and country, while Locale.JAPANESE below carries only
                // the language.
                Locale localeEN = Locale.UK;
                Locale.setDefault(localeEN);
                conf.locale = localeEN;
                // Updates the resources of the base context and the JVM default locale, so views
                // inflated after this call pick up the chosen language.
                res.updateConfiguration(conf, dm);

                break;


            case "Russian":

                Locale localeRU = new Locale("ru", "RU");
                Locale.setDefault(localeRU);
                conf.locale = localeRU;
                res.updateConfiguration(conf, dm);

                break;

            case "Japanese":

                Locale localeJP = Locale.JAPANESE;
                Locale.setDefault(localeJP);
                conf.locale = localeJP;
                res.updateConfiguration(conf, dm);

                break;

            case "" : // No language chosen yet: fall back to English.

                Locale localeEN2 = Locale.UK;
                Locale.setDefault(localeEN2);
                conf.locale = localeEN2;
                res.updateConfiguration(conf, dm);

                break;

        }
    }
}
