package com.mivorio.dev763603.app879217;

/**
 * Formats a play position or duration given in milliseconds as "m:ss" (minutes are not padded
 * and go past 59, e.g. 75000 ms is "1:15" and 3723000 ms is "62:03"). A negative time is "0:00".
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    public static String format(int ms) {
        // Zero and negative times both give 0:00, and the leftover milliseconds are dropped, so
        // 59999 ms is "0:59".
        int totalSeconds = ms > 0 ? ms / 1000 : 0;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        return minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
    }
}
