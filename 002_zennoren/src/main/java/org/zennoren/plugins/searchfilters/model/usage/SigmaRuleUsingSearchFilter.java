package org.zennoren.plugins.searchfilters.model.usage;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The keys are literals and must match the SearchFilterUsage constants to serialize like the other
 * usages.
 */
public record SigmaRuleUsingSearchFilter(
        @JsonProperty("id") String id,
        @JsonProperty("type") SearchFilterUsageType type,
        @JsonProperty("title") String title,
        @JsonProperty("owner") String owner,
        @JsonProperty("capability") String capability
) implements SearchFilterUsage {
}
