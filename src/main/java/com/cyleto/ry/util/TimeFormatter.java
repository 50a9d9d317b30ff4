package com.cyleto.ry.util;

import java.util.Locale;

/**
 * Formats play times as "mm:ss".
 */
public class TimeFormatter {

    /**
     * @param seconds time in seconds, as the device reports it
     */
    public static String format(int seconds) {
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * @param millis time in milliseconds, as MediaPlayer reports it
     */
    public static String formatTime(int millis) {
        return format(millis / 1000);
    }
}
