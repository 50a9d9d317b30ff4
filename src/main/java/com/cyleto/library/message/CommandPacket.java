/*
 * Holds a named command payload and its target channel. The no-argument constructor leaves name
 * and payload null and channel 0.
 */
package com.cyleto.library.message;

public class CommandPacket {
  String name;
  byte[] payload;
  int channel;

  public CommandPacket() {
  }

  public CommandPacket(String name, byte[] payload, int channel) {
    this.name = name;
    this.payload = payload;
    this.channel = channel;
  }

  public String getName() {
    return name;
  }

  /**
   * Returns the stored array itself, so changes made by a caller reach this packet.
   */
  public byte[] getPayload() {
    return payload;
  }

  public int getChannel() {
    return channel;
  }
}
