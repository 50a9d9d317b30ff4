/*
 * Sends playback commands through the injected Sender, covering work mode, the play range, track
 * selection, repeat mode, the rhythm flag, key presses and the mode-info query. Each method builds
 * a frame from a Protocol.Command ordinal and its value. The overloads without a channel send on
 * channel 0. Multi-byte numbers are written as 16-bit values with the high byte first.
 */
package com.cyleto.library.controller;

import com.cyleto.library.callback.Sender;
import static com.cyleto.library.codec.CommandBuilder.build;
import com.cyleto.library.codec.KeyCodec;
import com.cyleto.library.protocol.Protocol;

public class MusicController implements MusicFeature {
  private Sender sender;

  public void setBtMode() {
    setBtMode(0);
  }

  /**
   * On BT_WORK_MODE this class sends 0 here, 1 from setUsbMode and 2 from setSdMode.
   */
  public void setBtMode(int channel) {
    byte[] payload = build((byte) Protocol.Command.BT_WORK_MODE.ordinal(), 0);
    sender.send(payload, channel);
  }

  public void setMusicList(int start, int end) {
    setMusicList(start, end, 0);
  }

  public void setMusicList(int start, int end, int channel) {
    // A reversed range throws before anything is sent; start equal to end is allowed.
    if (end < start) {
      throw new RuntimeException("the end number less than start number");
    }
    // Writes start and then end as two big-endian 16-bit values. For example start 1 and end 300
    // gives 00 01 01 2C.
    byte[] bytes = new byte[4];
    bytes[1] = (byte) (start % 256);
    bytes[0]= (byte) ((start >> 8) % 256);
    bytes[3] = (byte) (end % 256);
    bytes[2] = (byte) ((end >> 8) % 256);
    byte[] payload = build((byte) Protocol.Command.BT_MUSIC_LIST.ordinal(), bytes);
    sender.send(payload, channel);
  }

  @Override
  public void setSender(Sender sender) {
    this.sender = sender;
  }

  public void queryModeInfo() {
    queryModeInfo(0);
  }

  public void queryModeInfo(int channel) {
    // Passes an explicit null as the value argument, unlike the other queries, which call build
    // with the command alone.
    byte[] payload = build((byte) Protocol.Command.APP_GET_MODE_INFO.ordinal(), null);
    sender.send(payload, channel);
  }

  public void setRhythm(boolean enable) {
    setRhythm(enable, 0);
  }

  public void setRhythm(boolean enable, int channel) {
    byte[] payload;
    // The flag is sent as 1 when enabled and 0 when disabled.
    if (enable) {
      payload = build((byte) Protocol.Command.BT_RHYTHM_STATUS.ordinal(), 1);
    } else {
      payload = build((byte) Protocol.Command.BT_RHYTHM_STATUS.ordinal(), 0);
    }
    sender.send(payload, channel);
  }

  public void pressKey1() {
    pressKey1(0);
  }

  public void pressKey1(int channel) {
    byte[] payload = build((byte) Protocol.Command.BT_SET_KEY_VAL.ordinal(), KeyCodec.toggleHighBit((byte) 1));
    sender.send(payload, channel);
  }

  public void playMusicId(int id) {
    playMusicId(id, 0);
  }

  /**
   * Splits the id into two bytes, high byte first. For example id 258 is sent as 01 02, and ids
   * above 65535 lose their high bits.
   */
  public void playMusicId(int id, int channel) {
    byte[] bytes = new byte[2];
    bytes[1] = (byte) (id % 256);
    bytes[0] = (byte) ((id >> 8) % 256);
    byte[] payload = build((byte) Protocol.Command.BT_PLAY_MUSICID.ordinal(), bytes);
    sender.send(payload, channel);
  }

  public void pressKey4() {
    pressKey4(0);
  }

  public void pressKey4(int channel) {
    byte[] payload = build((byte) Protocol.Command.BT_SET_KEY_VAL.ordinal(), KeyCodec.toggleHighBit((byte) 4));
    sender.send(payload, channel);
  }

  public void setRepeatMode(int mode) {
    setRepeatMode(mode, 0);
  }

  public void setRepeatMode(int mode, int channel) {
    // The repeat mode is forwarded to build without validation.
    byte[] payload = build((byte) Protocol.Command.BT_REP_MODE.ordinal(), mode);
    sender.send(payload, channel);
  }

  public void pressKey5() {
    pressKey5(0);
  }

  public void pressKey5(int channel) {
    byte[] payload = build((byte) Protocol.Command.BT_SET_KEY_VAL.ordinal(), KeyCodec.toggleHighBit((byte) 5));
    sender.send(payload, channel);
  }

  public void setSdMode() {
    setSdMode(0);
  }

  public void setSdMode(int channel) {
    // Value 2 on BT_WORK_MODE selects SD; setBtMode uses 0 and setUsbMode uses 1.
    byte[] payload = build((byte) Protocol.Command.BT_WORK_MODE.ordinal(), 2);
    sender.send(payload, channel);
  }

  public void setUsbMode() {
    setUsbMode(0);
  }

  public void setUsbMode(int channel) {
    byte[] payload = build((byte) Protocol.Command.BT_WORK_MODE.ordinal(), 1);
    sender.send(payload, channel);
  }

}
