package com.cytaza.base.stats.util;

import java.text.DecimalFormat;

/**
 * Formats decimal numbers with two places for the report templates.
 */
public class DecimalFormatter {

    public String format(double number) {
        // 1234.5 gives "1,234.50" in an English locale; halves round to even, so 0.125 gives
        // "0.12".
        return new DecimalFormat("#,##0.00").format(number);
    }
}
