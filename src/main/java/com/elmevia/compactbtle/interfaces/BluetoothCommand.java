/*
 * Contract for a Bluetooth device link: scan for a given number of seconds and then connect,
 * reporting success and the device to a callback, then read or write by service UUID, with results
 * handed back through callbacks.
 */
package com.elmevia.compactbtle.interfaces;

import com.elmevia.compactbtle.helpers.CompactDevice;

import java.util.UUID;

public interface BluetoothCommand {
    void scanThenConnect(int scanSeconds, boolean maxRange, ConnectCallback callback);

    boolean isConnected();

    void disconnect();

    void startPPMNotification();

    void read(UUID service, OperationCallback<byte[]> callback);

    void write(UUID service, byte[] value, OperationCallback<Boolean> callback);

    void stopScan();

    public interface ConnectCallback {
        void finished(boolean success, CompactDevice device);
    }

    public interface OperationCallback<T>{
        void operation(T result) throws InterruptedException;
    }
}
