package com.cyleto.library.connection;

import com.cyleto.library.message.FmList;

/**
 * Assembles the FM channel list that the device sends in fragments, with the sub-commands of the
 * music list: 1 starts it, 2 adds to it, 4 or 5 add the last part and complete it. Each channel is
 * two bytes, high byte first, in 10 kHz as BT_FM_FREQ; the list holds them in 0.1 MHz.
 */
public class FmManager extends FragmentBuffer {
    private static final FmManager instance = new FmManager();

    public static FmManager getInstance() {
        return instance;
    }

    public FmList listAll(byte[] data) {
        byte[] list = complete(data);
        Integer[] channels = new Integer[list.length / 2];
        for (int i = 0; i < channels.length; i++) {
            channels[i] = (((list[2 * i] & 0xFF) << 8) | (list[2 * i + 1] & 0xFF)) / 10;
        }
        return new FmList(channels);
    }

    public FmList listAllNames(byte[] data) {
        return listAll(data);
    }
}
