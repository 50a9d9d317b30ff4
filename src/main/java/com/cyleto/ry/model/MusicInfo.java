package com.cyleto.ry.model;

/**
 * One song stored on the phone: its title and the file path MediaPlayer plays.
 */
public class MusicInfo {
    private String name;
    private String path;

    public MusicInfo(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}
