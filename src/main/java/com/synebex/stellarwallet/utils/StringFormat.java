package com.synebex.stellarwallet.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class StringFormat {

    /**
     * Cuts an amount to at most 4 decimal places without rounding, e.g. "12.3456789" gives "12.3456".
     */
    public static String truncateDecimalPlaces(String amount) {
        BigDecimal value = new BigDecimal(amount);
        if (value.scale() > 4) {
            value = value.setScale(4, RoundingMode.DOWN);
        }
        return value.toPlainString();
    }
}
