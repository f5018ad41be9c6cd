package com.cytaza.base.action.util;

import java.util.Date;

/**
 * Date helpers.
 */
public class DateUtils {

    /**
     * 9999-12-31 23:59:59 UTC: the date of things that never end.
     */
    private static final long MAX_DATE = 253402300799000L;

    private DateUtils() {
    }

    /**
     * Rounds the time down to a multiple of the given number of seconds.
     */
    public static long roundDate(long date, int seconds) {
        // 1000L makes the product a long, so large second counts cannot overflow an int. 125500
        // with 60 gives 120000. Negative times round toward zero, and 0 seconds throws
        // ArithmeticException.
        long period = seconds * 1000L;
        return date - (date % period);
    }

    public static Date roundDate(Date date, int seconds) {
        return new Date(roundDate(date.getTime(), seconds));
    }

    /**
     * Returns the far-future date that stands for "no end".
     */
    public static Date getMaxDate() {
        return new Date(MAX_DATE);
    }
}
