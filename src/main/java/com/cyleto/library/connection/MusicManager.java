package com.cyleto.library.connection;

import com.cyleto.library.message.MusicList;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Assembles one song entry that the device sends in fragments: sub-command 1 starts it, 2 adds to
 * it, and 4 or 5 add the last part and complete it. A full entry (4) is the song number and its
 * length in seconds, two bytes each, high byte first, then the name in UTF-16LE; a name entry (5)
 * has no length.
 */
public class MusicManager {
    private static final MusicManager instance = new MusicManager();
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public static MusicManager getInstance() {
        return instance;
    }

    public synchronized void reset(byte[] data) {
        buffer.reset();
        buffer.write(data, 0, data.length);
    }

    public synchronized void insert(byte[] data) {
        buffer.write(data, 0, data.length);
    }

    public synchronized MusicList listAll(byte[] data) {
        byte[] entry = complete(data);
        return new MusicList(readShort(entry, 0), readShort(entry, 2), readName(entry, 4));
    }

    public synchronized MusicList listAllNames(byte[] data) {
        byte[] entry = complete(data);
        return new MusicList(readShort(entry, 0), 0, readName(entry, 2));
    }

    private byte[] complete(byte[] data) {
        insert(data);
        byte[] entry = buffer.toByteArray();
        buffer.reset();
        return entry;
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
