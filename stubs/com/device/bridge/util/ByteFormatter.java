package com.device.bridge.util;

import java.math.BigInteger;

/**
 * Stand-in for the device bridge's byte formatter, which no registry serves. Written from its
 * callers in com.sydato.message.DeviceMessageDispatcher: a field's bytes are an unsigned big-endian
 * number. BigInteger falls back to radix 10 for a radix above 36, so the callers' 64 gives decimal
 * digits, as their Integer.parseInt needs.
 */
public class ByteFormatter {
    public static String formatValue(byte[] bytes, int radix) {
        return new BigInteger(1, bytes).toString(radix);
    }

    public static String formatBytes(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02X", b & 0xFF));
        }
        return text.toString();
    }
}
