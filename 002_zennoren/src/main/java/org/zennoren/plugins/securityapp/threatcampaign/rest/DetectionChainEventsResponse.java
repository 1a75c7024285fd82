/*
 * JSON body for one threat campaign's event ids. ThreatChainResource sets event_count to the
 * list's size.
 */
package org.zennoren.plugins.securityapp.threatcampaign.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public record DetectionChainEventsResponse(@JsonProperty("id") String id,
                                           @JsonProperty("event_count") int eventCount,
                                           @JsonProperty("event_ids") List<String> eventIds) {

}
