package com.elmevia.compactbtle.helpers;

/**
 * The connected monitor: its name, address, serial and battery voltage in millivolts.
 */
public class CompactDevice {
    /**
     * The battery's voltage when empty and when full; the level is linear between them.
     */
    private static final int EMPTY_MILLIVOLTS = 3000;
    private static final int FULL_MILLIVOLTS = 4200;

    private String deviceName;
    private String macAddress;
    private String serial;
    private int voltage;

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getSerial() {
        return serial;
    }

    public void setVoltage(int voltage) {
        this.voltage = voltage;
    }

    /**
     * The battery level in percent, 0 to 100.
     */
    public int getBatteryLevel() {
        int percent = (voltage - EMPTY_MILLIVOLTS) * 100 / (FULL_MILLIVOLTS - EMPTY_MILLIVOLTS);
        return Math.max(0, Math.min(100, percent));
    }
}
