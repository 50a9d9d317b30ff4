package com.cyleto.library.codec;

public class KeyCodec {
    public static byte toggleHighBit(byte value) {
        return (byte) (value ^ -128); // flips the most significant bit
    }
}
