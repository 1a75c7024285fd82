package org.zennoren.plugins.securityapp.events;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class RiskScoreRounder {
    /**
     * Rounds to one decimal, half up, through the decimal string, so 2.25 becomes 2.3.
     */
    public static double round(final double num) {
        // NaN and infinite can't be parsed.
        if (Double.isNaN(num) || Double.isInfinite(num)) {
            return num;
        }
        // required to avoid float-precision issues
        return new BigDecimal(Double.toString(num)).setScale(1, RoundingMode.HALF_UP).doubleValue();
    }
}
