// Stand-in for the Buildwin SDK's com.buildwin.power.callback.BlueToothCallback, which no registry
// serves. It declares the callbacks the app implements (service/BluetoothService) and
// com.sydato.message.DeviceMessageDispatcher passes on.
package com.buildwin.power.callback;

import android.bluetooth.BluetoothDevice;

import java.util.HashMap;
import java.util.Set;

/**
 * Link events of the Buildwin SDK, delivered to the callback registered with
 * CwBluetoothPower.init.
 */
public interface BlueToothCallback {
    /** The SDK's service has started. */
    void onStartService();

    /** The link is ready; the app registers its commands now. */
    void onServicesDiscovered();

    void onBluetoothScanDevice(BluetoothDevice device, int rssi, byte[] scanRecord);

    /**
     * A notification that matched a registered BWNotify: key "data" holds the frame, whose bytes 0
     * and 1 are the two idents and whose payload starts at byte 2.
     */
    void onCustomNotice(HashMap map);

    void onBluetoothDisconnection(String mac);

    void onBluetoothSppBondedDevices(Set bondedDevices);

    void onBluetoothConnection(String mac, String name);

    void onBluetoothConnect(BluetoothDevice device);
}
