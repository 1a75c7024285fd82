/*
 * Wraps a list of per-type usage counts and totals them.
 */
package org.zennoren.plugins.searchfilters.model.usage;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

public record SearchFilterUsageSummary(
        @JsonProperty(SUMMARY_FIELD) List<SearchFilterUsagePerType> summary) {
    /**
     * Skips null entries, so [SEARCH 2, null, DASHBOARD 3] gives 5; an empty list gives 0.
     */
    public int countTotalUsages() {
        return summary.stream()
                .filter(Objects::nonNull)
                .mapToInt(SearchFilterUsagePerType::usages).sum();
    }

    public static final String SUMMARY_FIELD = "summary";
}
