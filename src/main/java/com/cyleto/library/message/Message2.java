package com.cyleto.library.message;

/**
 * Plain holder. getPayload returns the stored array itself, not a copy.
 */
public class Message2 {
  String name;
  byte[] payload;
  int type;

  public Message2() {
  }

  public Message2(String name, byte[] payload, int type) {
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
