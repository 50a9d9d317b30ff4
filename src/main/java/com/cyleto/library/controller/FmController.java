/*
 * Sends FM radio commands through the injected Sender. Each method builds a frame from a
 * Protocol.Command ordinal plus an optional value and sends it. The overloads without a channel
 * send on channel 0. Key presses pass their key number through KeyCodec.toggleHighBit before it is
 * framed.
 */
package com.cyleto.library.controller;

import com.cyleto.library.callback.Sender;
import static com.cyleto.library.codec.CommandBuilder.build;
import com.cyleto.library.codec.KeyCodec;
import com.cyleto.library.protocol.Protocol;

public class FmController extends BaseModule implements FmFeature {
  private Sender sender;

  public void setFmMode() {
    setFmMode(0);
  }

  public void setFrequency(float frequency) {
    setFrequency(frequency, 0);
  }

  public void setFrequency(float frequency, int channel) {
    // Scales to hundredths and truncates, then splits the result into two bytes, high byte first.
    // For example 87.5 becomes 8750, which is sent as 0x22 0x2E. Values above 65535 lose their
    // high bits.
    int value = (int) (frequency * 100);
    byte[] bytes = new byte[2];
    bytes[1] = (byte) (value % 256);
    bytes[0] = (byte) ((value >> 8) % 256);
    byte[] payload = build((byte) Protocol.Command.BT_FM_FREQ.ordinal(), bytes);
    sender.send(payload, channel);
  }

  public void setFmMode(int channel) {
    // Value 3 on BT_WORK_MODE; the other controllers send 0, 1, 2 and 4 on the same command.
    byte[] payload = build((byte) Protocol.Command.BT_WORK_MODE.ordinal(), 0x03);
    sender.send(payload, channel);
  }

  @Override
  public void setSender(Sender sender) {
    this.sender = sender;
  }

  public void pressKey1() {
    pressKey1(0);
  }

  public void pressKey1(int channel) {
    // The key number goes through toggleHighBit before framing, so the byte on the wire is not the
    // plain 1.
    byte[] payload = build((byte) Protocol.Command.BT_SET_KEY_VAL.ordinal(), KeyCodec.toggleHighBit((byte) 1));
    sender.send(payload, channel);
  }

  public void pressKey12() {
    pressKey12(0);
  }

  public void pressKey12(int channel) {
    byte[] payload = build((byte) Protocol.Command.BT_SET_KEY_VAL.ordinal(), KeyCodec.toggleHighBit((byte) 12));
    sender.send(payload, channel);
  }

  public void pressKey11() {
    pressKey11(0);
  }

  public void pressKey11(int channel) {
    byte[] payload = build((byte) Protocol.Command.BT_SET_KEY_VAL.ordinal(), KeyCodec.toggleHighBit((byte) 11));
    sender.send(payload, channel);
  }

  public void queryTotalChannels() {
    queryTotalChannels(0);
  }

  public void queryTotalChannels(int channel) {
    // This query, like queryFrequency and queryChannelList, sends the command byte with no value.
    byte[] payload = build((byte) Protocol.Command.BT_FM_TOTAL_CH.ordinal());
    sender.send(payload, channel);
  }

  public void queryFrequency() {
    queryFrequency(0);
  }

  public void queryFrequency(int channel) {
    // BT_FM_FREQ carries no value when querying and two bytes when set through setFrequency.
    byte[] payload = build((byte) Protocol.Command.BT_FM_FREQ.ordinal());
    sender.send(payload, channel);
  }

  public void queryChannelList() {
    queryChannelList(0);
  }

  public void queryChannelList(int channel) {
    byte[] payload = build((byte) Protocol.Command.BT_FM_LIST.ordinal());
    sender.send(payload, channel);
  }

  public void pressKey16() {
    pressKey16(0);
  }

  public void pressKey16(int channel) {
    byte[] payload = build((byte) Protocol.Command.BT_SET_KEY_VAL.ordinal(), KeyCodec.toggleHighBit((byte) 16));
    sender.send(payload, channel);
  }

  public void pressKey16Again() {
    pressKey16Again(0);
  }

  public void pressKey16Again(int channel) {
    // The frame is identical to the one from pressKey16.
    byte[] payload = build((byte) Protocol.Command.BT_SET_KEY_VAL.ordinal(), KeyCodec.toggleHighBit((byte) 16));
    sender.send(payload, channel);
  }
}
