package com.cyleto.library.message;

import android.bluetooth.BluetoothDevice;

import java.io.Serializable;

/**
 * One report from a device, sent as a broadcast extra. The device is not serialisable and is kept
 * only in memory, which is all a local broadcast needs.
 */
public class DeviceMessage implements Serializable {
  private Object data;
  private transient BluetoothDevice device;

  public DeviceMessage(BluetoothDevice device) {
    this(null, device);
  }

  public DeviceMessage(Object data, BluetoothDevice device) {
    this.data = data;
    this.device = device;
  }

  public Object getData() {
    return data;
  }

  public BluetoothDevice getDevice() {
    return device;
  }
}
