package com.cyleto.library.connection;

import com.cyleto.library.message.MusicList;

import java.nio.charset.StandardCharsets;

/**
 * Assembles one song entry that the device sends in fragments. A full entry (4) is the song
 * number and its length in seconds, two bytes each, high byte first, then the name in UTF-16LE; a
 * name entry (5) has no length.
 */
public class MusicManager extends FragmentBuffer {
    private static final MusicManager instance = new MusicManager();

    public static MusicManager getInstance() {
        return instance;
    }

    public MusicList listAll(byte[] data) {
        byte[] entry = complete(data);
        return new MusicList(readShort(entry, 0), readShort(entry, 2), readName(entry, 4));
    }

    public MusicList listAllNames(byte[] data) {
        byte[] entry = complete(data);
        return new MusicList(readShort(entry, 0), 0, readName(entry, 2));
    }

    private static int readShort(byte[] entry, int offset) {
        if (entry.length < offset + 2) {
            return 0;
        }
        return ((entry[offset] & 0xFF) << 8) | (entry[offset + 1] & 0xFF);
    }

    private static String readName(byte[] entry, int offset) {
        if (entry.length <= offset) {
            return "";
        }
        return new String(entry, offset, entry.length - offset, StandardCharsets.UTF_16LE);
    }
}
