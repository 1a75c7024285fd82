/*
 * Maps a raw risk score onto a scale capped at 100, then rounds it through RiskScoreRounder.
 */
package org.zennoren.plugins.securityapp.asset;

import org.zennoren.plugins.securityapp.events.RiskScoreRounder;

/**
 * A piecewise function for converting a raw risk score to a value between 0-100.
 */
public class NormalizedRiskScoreCalculator {
    private static final int BASE_SCORE = 75;
    private static final double MAX_RAW_RISK_SCORE = 800;
    private static final double NORMALIZATION_RANGE = 26;
    private static final double RATE_DECAY_FACTOR = 167;

    public static double calculate(double rawRiskScore) {
        return RiskScoreRounder.round(doCalculate(rawRiskScore));
    }

    private static double doCalculate(double rawRiskScore) {
        // Scores below 75, including negatives, pass through unchanged.
        if (rawRiskScore < BASE_SCORE) {
            return rawRiskScore;
        } else if (rawRiskScore > MAX_RAW_RISK_SCORE) {
            return 100;
        }
        final double preScaledScore = rawRiskScore - BASE_SCORE;
        // A double-exponential curve from 75 toward 100. At raw 75 the exponent is 1, giving 75 +
        // 26 - 26 = 75. At raw 800 it is about 0.013, giving about 99.96, just below the flat 100
        // used above 800.
        return BASE_SCORE + NORMALIZATION_RANGE - Math.pow(NORMALIZATION_RANGE, Math.pow(Math.E, -preScaledScore / RATE_DECAY_FACTOR));
    }
}
