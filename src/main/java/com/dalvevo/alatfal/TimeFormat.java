/*
 * Formats play times with integer division, so leftover milliseconds are dropped.
 */
package com.dalvevo.alatfal;

import java.util.Locale;

/**
 * Play times as text.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /** "m:ss", or "h:mm:ss" past an hour. */
    public static String format(int millis) {
        // Example: 3725000 ms gives 3725 s, that is 1 hour, 2 minutes and 5 seconds, formatted as
        // "1:02:05".
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
