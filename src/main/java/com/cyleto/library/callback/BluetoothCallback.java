/*
 * Callback a transport uses to report link state changes and each device found while scanning.
 */
package com.cyleto.library.callback;

import android.bluetooth.BluetoothDevice;

import com.cyleto.library.message.DeviceEvent;

/**
 * Describe:连接状态与扫描结果
 */

public interface BluetoothCallback {
//    0：握手通过  1：断开  2：握手失败
    void onConnectionStateChanged(int state, BluetoothDevice device);

    void onDeviceEvent(DeviceEvent event);
}
