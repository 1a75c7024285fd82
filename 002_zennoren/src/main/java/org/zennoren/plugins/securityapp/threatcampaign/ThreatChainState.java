/*
 * Snapshot of one chain: all its rule IDs and those currently seen.
 */
package org.zennoren.plugins.securityapp.threatcampaign;

import java.util.List;

public record ThreatChainState(String chainId, List<String> rulesSeen,
                               List<String> allRules) {
}
