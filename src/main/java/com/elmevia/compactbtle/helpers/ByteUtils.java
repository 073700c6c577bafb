package com.elmevia.compactbtle.helpers;

public final class ByteUtils {

    private ByteUtils() {
    }

    /**
     * The bytes as one unsigned integer, least significant byte first, as GATT values are sent.
     */
    public static int uInt(byte[] bytes) {
        int value = 0;
        for (int i = bytes.length - 1; i >= 0; i--) {
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        return value;
    }
}
