/*
 * Sends equalizer commands: each method builds a frame with the BT_EQ_MODE ordinal through
 * CommandBuilder.build and sends it through the injected Sender. Overloads without a channel use
 * channel 0, and sender stays null until setSender runs.
 */
package com.cyleto.library.controller;

import com.cyleto.library.callback.Sender;
import static com.cyleto.library.codec.CommandBuilder.build;
import com.cyleto.library.protocol.Protocol;

public class EqualizerController implements EqualizerFeature {
  private Sender sender;

  /**
   * Keeps only the low 8 bits of each value, so 300 is sent as 44 and -1 as 0xFF.
   */
  private byte[] toBytes(int[] values) {
    byte[] result = new byte[values.length];
    for (int i = 0; i < result.length; i++) {
      result[i] = (byte) values[i];
    }
    return result;
  }

  public void queryMode() {
    queryMode(0);
  }

  public void queryMode(int channel) {
    // A query is the command byte alone, with no value.
    byte[] data = build((byte) Protocol.Command.BT_EQ_MODE.ordinal());
    sender.send(data, channel);
  }

  public void setMode(int mode) {
    setMode(mode, 0);
  }

  public void setMode(int mode, int channel) {
    byte[] data = build((byte) Protocol.Command.BT_EQ_MODE.ordinal(), mode);
    sender.send(data, channel);
  }

  @Override
  public void setSender(Sender sender) {
    this.sender = sender;
  }

  public void setCustomEq(int[] eq) {
    setCustomEq(eq, 0);
  }

  public void setCustomEq(int[] eq, int channel) {
    byte[] data = toBytes(eq);
    // Custom bands use the same command as setMode, with a 0xFF byte placed ahead of the band
    // bytes.
    byte[] payload = build((byte) Protocol.Command.BT_EQ_MODE.ordinal(), (byte) 0xFF, data);
    sender.send(payload, channel);
  }
}
