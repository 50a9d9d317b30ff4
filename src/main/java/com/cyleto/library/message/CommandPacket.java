package com.cyleto.library.message;

/**
 * Plain holder. getPayload returns the stored array itself, not a copy.
 */
public class CommandPacket {
  String name;
  byte[] payload;
  int type;

  public CommandPacket() {
  }

  public CommandPacket(String name, byte[] payload, int type) {
    this.name = name;
    this.payload = payload;
    this.type = type;
  }

  public String getName() {
    return name;
  }

  public byte[] getPayload() {
    return payload;
  }

  public int getType() {
    return type;
  }
}
