/*
 * Breaks a millisecond count into days, hours, minutes and seconds, largest unit first.
 */
package com.cytaza.base.stats.util;

/**
 * Formats a length of time in words, such as "2 minutes, 5 seconds".
 */
public class TimeFormatter {

    private static final long[] UNITS = { 24 * 60 * 60 * 1000L, 60 * 60 * 1000L, 60 * 1000L, 1000L };
    private static final String[] NAMES = { "day", "hour", "minute", "second" };

    public static String format(long millis) {
        StringBuffer buf = new StringBuffer();
        long rest = millis;
        for (int i = 0; i < UNITS.length; i++) {
            // Each unit takes what it can and passes the remainder on. 125000 ms gives 2 minutes
            // and then 5 seconds, and leftover milliseconds under a second are dropped.
            long count = rest / UNITS[i];
            rest = rest % UNITS[i];
            if (count > 0) {
                if (buf.length() > 0) {
                    buf.append(", ");
                }
                buf.append(count).append(' ').append(NAMES[i]).append(count == 1 ? "" : "s");
            }
        }
        // Anything under one second, including zero or negative input, gives "0 seconds".
        return buf.length() == 0 ? "0 seconds" : buf.toString();
    }
}
