package com.mivorio.dev641680.app742068;

import java.util.Locale;

/**
 * Formats a playback position, in milliseconds as the player reports it, for the time label.
 */
public class TimeFormatter {

    /**
     * "m:ss"; minutes are not wrapped into hours. A negative position (none) reads as 0:00.
     */
    public static String format(int position) {
        int seconds = Math.max(position, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
