package com.cyleto.ry.util;

import com.cyleto.ry.base.AppContent;
import com.cyleto.ry.service.MusicServic;

/**
 * Drives the phone's own player from the speaker's keys. Does nothing while the music service is
 * not bound or the phone holds no songs.
 */
public class PlayerController {

    private MusicServic service() {
        MusicServic service = MusicServic.getInstance();
        if (service == null || service.getPlayList() == null || service.getPlayList().isEmpty())
            return null;
        return service;
    }

    /**
     * Pauses or resumes the current song; with no song started yet, starts the current one, else
     * the one saved as "lastPlayitem", else the first.
     */
    public void playPause() {
        MusicServic service = service();
        if (service == null)
            return;
        if (service.isPlaying() || AppContent.getInstance().volumeSettings.isNativePlaying()) {
            service.togglePlayPause();
            return;
        }
        int index = service.getCurrentIndex();
        if (index == -1)
            index = AppContent.getInstance().getIntPref("lastPlayitem", -1);
        if (index < 0 || index >= service.getPlayList().size())
            index = 0;
        service.setCurrentIndex(index);
        service.playSong(service.getPlayList().get(index).getPath());
        AppContent.getInstance().volumeSettings.setNativePlaying(service.isPlaying());
    }

    public void playNext() {
        MusicServic service = service();
        if (service != null)
            service.playNext(true);
    }

    public void playPrevious() {
        MusicServic service = service();
        if (service != null)
            service.playPrevious();
    }
}
