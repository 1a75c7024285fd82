package org.zennoren.plugins.securityapp.sigma.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

/**
 * The values a Sigma rule list's filter menu offers per field; a field that was not asked for is
 * null.
 */
public record SigmaRuleFilterOptionsSummary(@JsonProperty("tags") Set<String> tags,
                                            @JsonProperty("level") Set<String> level,
                                            @JsonProperty("status") Set<String> status,
                                            @JsonProperty("enabled") Set<Boolean> enabled,
                                            @JsonProperty("source") Set<String> source) {
    public static SigmaRuleFilterOptionsSummary emptyFilterOptions() {
        return new SigmaRuleFilterOptionsSummary(Set.of(), Set.of(), Set.of(), Set.of(), Set.of());
    }
}
