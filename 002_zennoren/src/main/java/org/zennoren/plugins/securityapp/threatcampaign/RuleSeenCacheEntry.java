/*
 * One sighting: a sigma rule ID and the time it was seen.
 */
package org.zennoren.plugins.securityapp.threatcampaign;

import org.joda.time.DateTime;

public record RuleSeenCacheEntry(String sigmaRuleId, DateTime seenAt) {
}
