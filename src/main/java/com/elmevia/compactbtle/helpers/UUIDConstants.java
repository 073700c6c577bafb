/*
 * Holds four characteristic UUIDs of the monitor as constants, each parsed once when the class
 * loads. The private constructor keeps the class from being instantiated.
 */
package com.elmevia.compactbtle.helpers;

import java.util.UUID;

/**
 * Characteristics of the monitor's one GATT service.
 */
public final class UUIDConstants {
    public static final UUID PPM_CHARACTERISTIC = UUID.fromString("0000c001-0000-1000-8000-00805f9b34fb");
    public static final UUID ON_OFF_CHARACTERISTIC = UUID.fromString("0000c002-0000-1000-8000-00805f9b34fb");
    public static final UUID SERIALNUMBER_CHARACTERISTIC = UUID.fromString("0000c003-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_CHARACTERISTIC = UUID.fromString("0000c004-0000-1000-8000-00805f9b34fb");

    private UUIDConstants() {
    }
}
