package com.cyleto.library.message;

import java.io.Serializable;

/**
 * The stored FM channels, each a frequency in 0.1 MHz (985 is 98.5 MHz).
 */
public class FmList implements Serializable {
  private Integer[] channels;

  public FmList(Integer[] channels) {
    this.channels = channels;
  }

  public Integer[] getChannels() {
    return channels;
  }
}
