/*
 * Contract for a source that hands messages to registered DataListener objects.
 */
package com.cyleto.library.bluetooth;

public interface BluetoothConnection {
    void addListener(DataListener listener);
}
