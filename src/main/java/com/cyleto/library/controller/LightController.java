/*
 * Sends lighting commands for scene, RGB mode, lamp status and RGBW colour through the injected
 * Sender, each as a frame from the command's ordinal and its value. Only setSceneMode has an
 * overload that defaults to channel 0.
 */
package com.cyleto.library.controller;

import com.cyleto.library.callback.Sender;
import static com.cyleto.library.codec.CommandBuilder.build;
import com.cyleto.library.protocol.Protocol;

public class LightController extends BaseModule implements LightFeature {
  private Sender sender;

  /**
   * Only scene mode has an overload for channel 0. The other setters always need a channel.
   */
  public void setSceneMode(int mode) {
    setSceneMode(mode, 0);
  }

  public void setRgbMode(int mode, int channel) {
    // The mode is passed to build unchanged and is not range-checked here.
    byte[] payload = build((byte) Protocol.Command.BT_RGB_MODE.ordinal(), mode);
    sender.send(payload, channel);
  }

  /**
   * The status value is forwarded as given, with no check of its range.
   */
  public void setLampStatus(int status, int channel) {
    byte[] payload = build((byte) Protocol.Command.BT_LAMP_STATUS.ordinal(), status);
    sender.send(payload, channel);
  }

  /**
   * Each colour component is cast to one byte, so only the low 8 bits survive. For example 256 is
   * sent as 0. The bytes go out in r, g, b, w order.
   */
  public void setRgbw(int r, int g, int b, int w, int channel) {
    byte[] bytes = new byte[4];
    bytes[0] = (byte) r;
    bytes[1] = (byte) g;
    bytes[2] = (byte) b;
    bytes[3] = (byte) w;
    byte[] payload = build((byte) Protocol.Command.BT_RGBW_VAL.ordinal(), bytes);
    sender.send(payload, channel);
  }

  @Override
  public void setSender(Sender sender) {
    this.sender = sender;
  }

  public void setSceneMode(int mode, int channel) {
    byte[] payload = build((byte) Protocol.Command.BT_SCENE_MODE.ordinal(), mode);
    sender.send(payload, channel);
  }
}
