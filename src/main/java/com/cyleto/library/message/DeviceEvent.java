/*
 * Mutable holder that ClassicService's discovery receiver fills for each found device and passes
 * to BluetoothCallback.onDeviceEvent.
 */
package com.cyleto.library.message;

import android.bluetooth.BluetoothDevice;

/**
 * One scan result.
 */
public class DeviceEvent {
  private BluetoothDevice device;
  private int rssi;
  /**
   * Stays null when ClassicService fills the event, since it sets only the device and RSSI.
   */
  private byte[] scanRecord;

  public BluetoothDevice getDevice() {
    return device;
  }

  public void setDevice(BluetoothDevice device) {
    this.device = device;
  }

  public int getRssi() {
    return rssi;
  }

  public void setRssi(int rssi) {
    this.rssi = rssi;
  }

  public byte[] getScanRecord() {
    return scanRecord;
  }

  public void setScanRecord(byte[] scanRecord) {
    this.scanRecord = scanRecord;
  }
}
