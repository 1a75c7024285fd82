/*
 * Carries one event for a report request: timestamp, message, extra fields and its definition,
 * under snake_case JSON keys; toString gives a one-line plain-text description of it.
 */
package org.zennoren.plugins.securityapp.investigations.ai.request;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public record EventEntry(
        @JsonProperty("timestamp") String timestamp,
        @JsonProperty("message") String message,
        @JsonProperty("additional_fields") List<AdditionalField> additionalFields,
        @JsonProperty("event_definition") EventDefinitionEntry eventDefinition) {
    @Deprecated
    @Override
    public String toString() {
        return "The event described by " + eventDefinition.description() + " occurred at " + timestamp();
    }
}
