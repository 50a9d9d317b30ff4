package com.cyleto.library;

import com.cyleto.library.callback.Sender;

/**
 * A transport: sendData queues a command frame, sendCommand writes to a named characteristic.
 */
public abstract class BleManager implements Sender {

  public abstract void sendData(byte[] data, int channel);

  @Override
  public abstract void sendCommand(String name, byte[] data, int channel);

  @Override
  public void send(byte[] data, int channel) {
    sendData(data, channel);
  }
}
