package org.zennoren.plugins.securityapp.investigations.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import org.graylog2.database.MongoEntity;

/**
 * The distinct values of the filterable investigation fields, as grouped by
 * DBInvestigationService.distinctFieldValues. A field that was not asked for stays null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record InvestigationFilterOptions(
        @JsonProperty("id") String id,
        @JsonProperty("status") Set<String> status,
        @JsonProperty("priority") Set<Integer> priority,
        @JsonProperty("assigned_to") Set<String> assignedTo
) implements MongoEntity {
}
