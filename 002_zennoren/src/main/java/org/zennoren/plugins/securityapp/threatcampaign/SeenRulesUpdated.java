/*
 * Event carrying one batch of rule sightings from the periodic update task.
 */
package org.zennoren.plugins.securityapp.threatcampaign;

import java.util.List;

public record SeenRulesUpdated(List<RuleSeenCacheEntry> rules) {

}
