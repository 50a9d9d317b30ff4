/*
 * Queries MediaStore's external audio table for rows flagged as music, reading the title and file
 * path in the default sort order. Each row becomes a MusicInfo.
 */
package com.cyleto.ry.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.cyleto.ry.model.MusicInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the songs stored on the phone from MediaStore.
 */
public class MusicLoader {

    /**
     * Never returns null: with no songs, or no readable store, the list is empty.
     */
    public static List<MusicInfo> load(Context context) {
        List<MusicInfo> songs = new ArrayList<>();
        // The selection IS_MUSIC != 0 keeps only rows flagged as music.
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA},
                MediaStore.Audio.Media.IS_MUSIC + " != ?", new String[]{"0"},
                MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
        if (cursor == null)
            return songs;
        try {
            // getColumnIndexOrThrow throws if a column is missing; the finally block still closes
            // the cursor.
            int title = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
            int path = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
            while (cursor.moveToNext()) {
                songs.add(new MusicInfo(cursor.getString(title), cursor.getString(path)));
            }
        } finally {
            cursor.close();
        }
        return songs;
    }
}
