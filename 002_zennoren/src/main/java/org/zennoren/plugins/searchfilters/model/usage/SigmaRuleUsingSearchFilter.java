/*
 * Immutable record for one Sigma rule using a search filter, with the same five components and
 * JSON keys as the event-definition record.
 */
package org.zennoren.plugins.searchfilters.model.usage;

import com.fasterxml.jackson.annotation.JsonProperty;

public record SigmaRuleUsingSearchFilter(
        @JsonProperty(ID_DOCUMENT_FIELD) String id,
        @JsonProperty(TYPE_FIELD) SearchFilterUsageType type,
        @JsonProperty(TITLE_FIELD) String title,
        @JsonProperty(OWNER_FIELD) String owner,
        @JsonProperty(CAPABILITY_FIELD) String capability
) implements SearchFilterUsage {
}
