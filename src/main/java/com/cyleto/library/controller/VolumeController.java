/*
 * Sends volume, treble and bass levels through the injected Sender, each as the command ordinal
 * followed by the value. It implements Feature directly.
 */
package com.cyleto.library.controller;

import com.cyleto.library.callback.Sender;
import static com.cyleto.library.codec.CommandBuilder.build;
import com.cyleto.library.protocol.Protocol;

public class VolumeController implements Feature {
  private Sender sender;

  /**
   * The one-argument overloads send on channel 0.
   */
  public void setVolume(int volume) {
    setVolume(volume, 0);
  }

  public void setVolume(int volume, int channel) {
    // The volume is passed to build as given; its range is not checked here.
    byte[] payload = build((byte) Protocol.Command.BT_VOLUME.ordinal(), volume);
    sender.send(payload, channel);
  }

  @Override
  public void setSender(Sender sender) {
    this.sender = sender;
  }

  public void setTreble(int value) {
    setTreble(value, 0);
  }

  public void setTreble(int value, int channel) {
    // Treble and bass each have their own command and follow the same pattern as setVolume.
    byte[] payload = build((byte) Protocol.Command.BT_VOLUME_TREBLE.ordinal(), value);
    sender.send(payload, channel);
  }

  public void setBass(int value) {
    setBass(value, 0);
  }

  public void setBass(int value, int channel) {
    byte[] payload = build((byte) Protocol.Command.BT_VOLUME_BASS.ordinal(), value);
    sender.send(payload, channel);
  }
}
