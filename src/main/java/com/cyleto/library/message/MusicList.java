package com.cyleto.library.message;

import java.io.Serializable;

/**
 * One song entry reported by the device: its number, its length in seconds and its file name.
 */
public class MusicList implements Serializable {
  private int id;
  private int duration;
  private String name;

  public MusicList(int id, int duration, String name) {
    this.id = id;
    this.duration = duration;
    this.name = name;
  }

  public int getId() {
    return id;
  }

  public int getDuration() {
    return duration;
  }

  public String getName() {
    return name;
  }
}
