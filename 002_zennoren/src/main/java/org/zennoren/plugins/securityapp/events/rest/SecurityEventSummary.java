/*
 * Search result row for a security event. It carries its own id separately from event_id, plus
 * open, close and update timestamps, recorded metrics and the detection chain flag. Notes pass
 * through the HTML sanitizer on serialization.
 */
package org.zennoren.plugins.securityapp.events.rest;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Set;

import org.zennoren.events.event.EventDto;
import org.zennoren.plugins.securityapp.events.model.SecurityEvent;
import org.graylog2.security.html.HTMLSanitizerConverter;
import org.joda.time.DateTime;

public record SecurityEventSummary(
        @JsonProperty("id") String id,
        @JsonProperty("event_id") String eventId,
        @JsonProperty("event") EventDto event,
        @JsonProperty("status") SecurityEvent.Status status,
        @JsonProperty("opened_at") DateTime openedAt,
        @JsonProperty("closed_at") DateTime closedAt,
        @JsonProperty("updated_at") DateTime updatedAt,
        @JsonProperty("owner") String owner,
        @JsonProperty("notes") @JsonSerialize(converter = HTMLSanitizerConverter.class) String notes,
        @JsonProperty("recorded_metrics") Set<String> recordedMetrics,
        @JsonProperty(FIELD_PART_OF_DETECTION_CHAIN) boolean partOfDetectionChain
) {
    /**
     * JSON key for the detection chain flag, shared with the component annotation.
     */
    public static final String FIELD_PART_OF_DETECTION_CHAIN = "part_of_detection_chain";
}
