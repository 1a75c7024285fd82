/*
 * API view of one security event: the stored event's fields plus two values the caller computes,
 * detection chain membership and linked investigations.
 */
package org.zennoren.plugins.securityapp.events.rest;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Set;

import org.zennoren.events.event.EventDto;
import org.zennoren.plugins.securityapp.events.model.SecurityEvent;
import org.zennoren.plugins.securityapp.investigations.rest.InvestigationListItem;
import org.graylog2.security.html.HTMLSanitizerConverter;
import org.joda.time.DateTime;

public record SecurityEventResponse(
        @JsonProperty("event_id") String eventId,
        @JsonProperty("event") EventDto event,
        @JsonProperty("status") SecurityEvent.Status status,
        @JsonProperty("updated_at") DateTime updatedAt,
        @JsonProperty("owner") String owner,
        @JsonProperty("notes") @JsonSerialize(converter = HTMLSanitizerConverter.class) String notes,
        @JsonProperty("part_of_detection_chain") boolean partOfDetectionChain,
        @JsonProperty(FIELD_ASSOCIATED_INVESTIGATIONS) Set<InvestigationListItem> associatedInvestigations
) {
    /**
     * A compile-time constant, so the component's JSON annotation and other code share one
     * spelling of the key.
     */
    public static final String FIELD_ASSOCIATED_INVESTIGATIONS = "associated_investigations";

    /**
     * Copies eventId, event, status, updatedAt, owner and notes from the stored event. Notes stay
     * raw here and are sanitized by HTMLSanitizerConverter only when serialized.
     */
    public static SecurityEventResponse create(SecurityEvent event, boolean partOfDetectionChain, Set<InvestigationListItem> associatedInvestigations) {
        return new SecurityEventResponse(
                event.eventId(),
                event.event(),
                event.status(),
                event.updatedAt(),
                event.owner(),
                event.notes(),
                partOfDetectionChain,
                associatedInvestigations
        );
    }
}
