package com.cyleto.library.codec;

/**
 * Frames are the command byte followed by the payload, with no length byte and no checksum.
 */
public class CommandBuilder {
    public static byte[] build(byte command) {
        return new byte[]{command};
    }

    // The value travels as one byte: only its low eight bits are kept.
    public static byte[] build(byte command, int value) {
        return new byte[]{command, (byte) value};
    }

    // A null payload gives the command byte alone.
    public static byte[] build(byte command, byte[] data) {
        if (data == null) {
            return build(command);
        }
        byte[] frame = new byte[data.length + 1];
        frame[0] = command;
        System.arraycopy(data, 0, frame, 1, data.length);
        return frame;
    }

    public static byte[] build(byte command, byte sub, byte[] data) {
        byte[] payload = new byte[data.length + 1];
        payload[0] = sub;
        System.arraycopy(data, 0, payload, 1, data.length);
        return build(command, payload);
    }
}
