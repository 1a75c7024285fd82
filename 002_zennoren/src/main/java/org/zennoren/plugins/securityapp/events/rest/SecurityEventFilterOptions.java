/*
 * Record holding, for each filterable field, a set of values such as owners, event definition ids
 * and types, statuses and associated assets, together with an id. It is a MongoEntity, and JSON
 * properties without a matching component are ignored.
 */
package org.zennoren.plugins.securityapp.events.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import org.zennoren.plugins.securityapp.events.model.SecurityEvent;
import org.graylog2.database.MongoEntity;

@JsonIgnoreProperties(ignoreUnknown = true)
public record SecurityEventFilterOptions(
        @JsonProperty("id") String id,
        @JsonProperty("owner") Set<String> owner,
        @JsonProperty("event_definition_id") Set<String> eventDefinitionId,
        @JsonProperty("event_definition_type") Set<String> eventDefinitionType,
        @JsonProperty("status") Set<SecurityEvent.Status> status,
        @JsonProperty("associated_assets") Set<String> associatedAssets
) implements MongoEntity {
}
