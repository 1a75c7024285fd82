/*
 * Pairs a usage type with its usage count, serialized as type and usages; SearchFilterUsageSummary
 * sums these counts.
 */
package org.zennoren.plugins.searchfilters.model.usage;

import com.fasterxml.jackson.annotation.JsonProperty;

public record SearchFilterUsagePerType(
        @JsonProperty(TYPE_FIELD) SearchFilterUsageType type,
        @JsonProperty(USAGES_FIELD) int usages) {
    public static final String TYPE_FIELD = "type";
    public static final String USAGES_FIELD = "usages";
}
