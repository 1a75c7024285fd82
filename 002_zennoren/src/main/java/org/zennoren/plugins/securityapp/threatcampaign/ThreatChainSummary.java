/*
 * Immutable JSON shape telling whether something belongs to a threat chain, with the chain's id,
 * title and rules, mapped by Jackson to snake_case names.
 */
package org.zennoren.plugins.securityapp.threatcampaign;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Null id, title or rules are dropped from output, while part_of_threat_chain is always written.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record ThreatChainSummary(
        @JsonProperty("part_of_threat_chain") boolean partOfThreatChain,
        @JsonProperty("id") String id,
        @JsonProperty("title") String title,
        @JsonProperty("rules") List<Rule> rules
) {
    /**
     * One rule in the chain, with seen always serialized.
     */
    public record Rule(
            @JsonProperty("id") String id,
            @JsonProperty("title") String title,
            @JsonProperty("db_id") String dbId,
            @JsonProperty("seen") boolean seen
    ){}

}
