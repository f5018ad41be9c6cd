package com.cytaza.base.stats.util;

import java.text.DateFormat;
import java.util.Date;

/**
 * Formats dates for the report templates.
 */
public class DateFormatter {

    public String format(Date date) {
        // Medium date and short time, in the default locale and time zone.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
    }
}
