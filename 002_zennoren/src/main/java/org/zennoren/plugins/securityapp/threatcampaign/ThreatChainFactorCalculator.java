/*
 * Turns a sigma rule sighting into an amplification score. It records the sighting through the
 * state manager, scores each chain the rule belongs to by its fraction of seen rules, and returns
 * the best score.
 */
package org.zennoren.plugins.securityapp.threatcampaign;

import jakarta.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreatChainFactorCalculator {

    //Amplification value for when a distinct campaign has been detected/fully met.
    private static final double FULLY_MET_CHAIN_SCORE = 80.0;

    public static Logger LOG = LoggerFactory.getLogger(ThreatChainFactorCalculator.class);

    private final ThreatChainStateManager threatChainStateManager;

    @Inject
    public ThreatChainFactorCalculator(ThreatChainStateManager threatChainStateManager) {
        this.threatChainStateManager = threatChainStateManager;
    }

    /**
     * A null ID scores 0 and records nothing. Otherwise the result is 80 times the highest seen
     * ratio, so 2 of 5 rules seen gives 32.0, and a rule in no chain gives 0.0.
     */
    public double calculate(String sigmaRuleId) {
        if (sigmaRuleId == null) {
            return 0;
        }

        return threatChainStateManager.recordEventGetStates(sigmaRuleId)
                .stream()
                .map(state -> {
                    double chainRatio = (double) state.rulesSeen().size() / Math.max(state.allRules().size(), 1);
                    return FULLY_MET_CHAIN_SCORE * chainRatio;
                })
                .reduce(0.0, Double::max);
    }

}
