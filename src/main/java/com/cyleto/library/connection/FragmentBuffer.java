package com.cyleto.library.connection;

import java.io.ByteArrayOutputStream;

/**
 * Collects a list entry that the device sends in fragments: sub-command 1 starts it, 2 adds to it,
 * and 4 or 5 add the last part and complete it.
 */
abstract class FragmentBuffer {
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public synchronized void reset(byte[] data) {
        buffer.reset();
        insert(data);
    }

    public synchronized void insert(byte[] data) {
        buffer.write(data, 0, data.length);
    }

    synchronized byte[] complete(byte[] data) {
        insert(data);
        byte[] entry = buffer.toByteArray();
        buffer.reset();
        return entry;
    }
}
