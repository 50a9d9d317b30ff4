package com.cyleto.ry.model;

/**
 * Progress of the track the device is playing from its SD card or USB stick. Times are in seconds
 * and the index is the device's 1-based song number.
 */
public class PlayProgress {
    private int currentTime;
    private int totalTime;
    private int playIndex;
    private int songCount;

    public int getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(int currentTime) {
        this.currentTime = currentTime;
    }

    public int getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(int totalTime) {
        this.totalTime = totalTime;
    }

    public int getPlayIndex() {
        return playIndex;
    }

    public void setPlayIndex(int playIndex) {
        this.playIndex = playIndex;
    }

    public int getSongCount() {
        return songCount;
    }

    public void setSongCount(int songCount) {
        this.songCount = songCount;
    }
}
