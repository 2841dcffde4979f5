package com.velverix.skibidi.rusian.musica;

import java.util.Locale;

/**
 * Formats a play position or duration for the time labels.
 */
final class TimeFormatter {

    /** "m:ss", or "h:mm:ss" from one hour on; a negative (unknown) time gives "0:00". */
    static String format(int millis) {
        if (millis < 0) {
            return "0:00";
        }
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
