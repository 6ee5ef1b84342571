/*
 * Formats playback positions as clock text.
 */
package com.bravenix.pop.rezare;

import java.util.Locale;

final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Formats milliseconds as m:ss, or h:mm:ss from an hour on. */
    static String format(int milliseconds) {
        // Negative input is clamped to 0, giving "0:00". 3723000 ms is 3723 s, which is 1 h, 2 min
        // and 3 s, giving "1:02:03".
        int seconds = Math.max(milliseconds, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
