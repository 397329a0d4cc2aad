package com.mivorio.dev872461.app1007508;

import java.util.Locale;

/**
 * Formats a time in milliseconds as minutes and seconds, for example 65000 as "1:05".
 */
final class TimeFormat {
    private TimeFormat() {
    }

    static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
