package com.elmevia.compactbtle.monitor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.elmevia.compactbtle.helpers.UUIDConstants;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/**
 * Stand-in for the Compact CO breath monitor, a Bluetooth LE device that can't be had here. It is
 * built on Robolectric's Bluetooth shadows, so RxAndroidBle and the app run unchanged against it.
 * In range it advertises its name every 100 ms to the running scans; it accepts a GATT connection
 * with one service that holds the four characteristics of UUIDConstants; reads answer its serial
 * (ASCII), its battery voltage in millivolts and its current CO reading in PPM (both little-endian);
 * writes of 0x01 and 0x00 to the on/off characteristic switch its sensor on and off; once the app
 * enables PPM notifications it sends its reading every second. The sensor reads 0 PPM while off;
 * while on, it reads the sequence that whoever runs it gives, one value a second from the last
 * write of 0x01, the last value holding. drop() ends the connection as a monitor switched off
 * would.
 */
public class CompactMonitor {
    public static final String NAME = "Compact";
    private static final UUID SERVICE = UUID.fromString("0000c000-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final long ADVERTISING_MILLIS = 100;
    private static final long NOTIFY_MILLIS = 1000;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final BluetoothDevice device;
    private final String serial;
    private final int batteryMillivolts;
    private final BluetoothGattCharacteristic ppm;

    private volatile int[] readings = {0};
    private volatile boolean sensorOn;
    private volatile long sensorOnAt;
    private volatile boolean notifying;
    private volatile BluetoothGatt gatt;
    private boolean inRange;

    public CompactMonitor(String address, String serial, int batteryMillivolts) {
        this.serial = serial;
        this.batteryMillivolts = batteryMillivolts;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(this::accept);

        ppm = new Characteristic(UUIDConstants.PPM_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
            @Override
            public byte[] getValue() {
                return littleEndian(currentPPM());
            }
        };
        ppm.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                notifying = !Arrays.equals(value, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                if (notifying) {
                    main.postDelayed(CompactMonitor.this::sendReading, NOTIFY_MILLIS);
                }
                return super.setValue(value);
            }
        });
    }

    /**
     * Sets up what the phone needs for RxBleClient to be READY; each can be left off.
     */
    public static void preparePhone(Application app, boolean bluetoothOn, boolean locationOn, boolean locationPermission) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(locationOn);
        if (locationPermission) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        } else {
            shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        }
    }

    /**
     * The PPM the sensor reads in each second after it is switched on; the last value holds.
     */
    public void setReadings(int... ppm) {
        readings = ppm.clone();
    }

    public void setInRange(boolean inRange) {
        boolean wasInRange = this.inRange;
        this.inRange = inRange;
        if (inRange && !wasInRange) {
            advertise();
        }
    }

    public boolean isSensorOn() {
        return sensorOn;
    }

    /**
     * Ends the connection from the monitor's side.
     */
    public void drop() {
        BluetoothGatt current = gatt;
        if (current != null) {
            notifying = false;
            shadowOf(current).notifyDisconnection(device.getAddress());
        }
    }

    private void advertise() {
        if (!inRange) {
            return;
        }
        byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
        byte[] advertisement = new byte[name.length + 5];
        advertisement[0] = 2;
        advertisement[1] = 0x01; // flags
        advertisement[2] = 0x06;
        advertisement[3] = (byte) (name.length + 1);
        advertisement[4] = 0x09; // complete local name
        System.arraycopy(name, 0, advertisement, 5, name.length);
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ReflectionHelpers.ClassParameter.from(byte[].class, advertisement));
        ScanResult result = new ScanResult(device, record, -50, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        main.postDelayed(this::advertise, ADVERTISING_MILLIS);
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(ppm);
        service.addCharacteristic(new Characteristic(UUIDConstants.ON_OFF_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                sensorOn = value.length > 0 && value[0] == 0x01;
                sensorOnAt = SystemClock.uptimeMillis();
                return super.setValue(value);
            }
        });
        service.addCharacteristic(new Characteristic(UUIDConstants.SERIALNUMBER_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_READ) {
            @Override
            public byte[] getValue() {
                return serial.getBytes(StandardCharsets.US_ASCII);
            }
        });
        service.addCharacteristic(new Characteristic(UUIDConstants.BATTERY_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_READ) {
            @Override
            public byte[] getValue() {
                return littleEndian(batteryMillivolts);
            }
        });
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(ppm);
        main.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    private int currentPPM() {
        if (!sensorOn) {
            return 0;
        }
        int[] sequence = readings;
        long second = (SystemClock.uptimeMillis() - sensorOnAt) / 1000;
        return sequence[(int) Math.min(second, sequence.length - 1)];
    }

    private void sendReading() {
        BluetoothGatt current = gatt;
        if (!notifying || current == null || !shadowOf(current).isConnected()) {
            return;
        }
        shadowOf(current).getGattCallback().onCharacteristicChanged(current, ppm, ppm.getValue());
        main.postDelayed(this::sendReading, NOTIFY_MILLIS);
    }

    private static byte[] littleEndian(int value) {
        return new byte[] {(byte) value, (byte) (value >> 8)};
    }

    private static class Characteristic extends BluetoothGattCharacteristic {
        Characteristic(UUID uuid, int properties) {
            super(uuid, properties, PERMISSION_READ | PERMISSION_WRITE);
        }
    }
}
