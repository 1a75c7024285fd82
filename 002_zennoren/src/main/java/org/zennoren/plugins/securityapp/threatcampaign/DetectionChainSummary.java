/*
 * JSON reply describing the chain an event's rule belongs to; null fields are omitted, so a reply
 * outside any chain carries only part_of_detection_chain.
 */
package org.zennoren.plugins.securityapp.threatcampaign;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public record DetectionChainSummary(
        @JsonProperty("part_of_detection_chain") boolean partOfDetectionChain,
        @JsonProperty("id") String id,
        @JsonProperty("title") String title,
        @JsonProperty("rules") List<Rule> rules) {

    /**
     * One rule of the chain, where seen tells whether the rule has a cached sighting.
     */
    public record Rule(
            @JsonProperty("id") String id,
            @JsonProperty("title") String title,
            @JsonProperty("db_id") String dbId,
            @JsonProperty("seen") boolean seen) {
    }
}
