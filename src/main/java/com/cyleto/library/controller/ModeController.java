/*
 * Sends the AUX work-mode command and the key-1 press through the injected Sender. The overloads
 * without a channel use channel 0.
 */
package com.cyleto.library.controller;

import com.cyleto.library.callback.Sender;
import static com.cyleto.library.codec.CommandBuilder.build;
import com.cyleto.library.codec.KeyCodec;
import com.cyleto.library.protocol.Protocol;

public class ModeController implements ModeFeature {
  private Sender sender;

  public void setAuxMode() {
    setAuxMode(0);
  }

  public void setAuxMode(int channel) {
    // Value 4 on BT_WORK_MODE; MusicController uses 0 to 2 and FmController uses 3.
    byte[] payload = build((byte) Protocol.Command.BT_WORK_MODE.ordinal(), 4);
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
    // Sends the same frame as pressKey1 in MusicController and FmController.
    byte[] payload = build((byte) Protocol.Command.BT_SET_KEY_VAL.ordinal(), KeyCodec.toggleHighBit((byte) 1));
    sender.send(payload, channel);
  }

}
