package com.cytaza.base.stats.util;

import java.text.DecimalFormat;

/**
 * Formats whole numbers with grouping for the report templates.
 */
public class NumberFormatter {

    public String format(long number) {
        // 1234567 gives "1,234,567"; the separator follows the default locale.
        return new DecimalFormat("#,##0").format(number);
    }
}
