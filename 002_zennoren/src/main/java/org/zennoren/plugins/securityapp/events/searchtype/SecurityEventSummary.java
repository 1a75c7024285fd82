package org.zennoren.plugins.securityapp.events.searchtype;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import jakarta.annotation.Nullable;

import org.zennoren.plugins.securityapp.events.model.SecurityEvent;
import org.zennoren.plugins.views.search.searchtypes.events.CommonEventSummary;
import org.graylog2.security.html.HTMLSanitizerConverter;
import org.joda.time.DateTime;

/**
 * An event of an event list with the columns of its stored security event beside the event's own.
 * An event that has no stored security event yet counts as NEW and is_security_event is false.
 */
public record SecurityEventSummary(
        @JsonUnwrapped CommonEventSummary eventSummary,
        @Nullable @JsonProperty("security_event_id") String securityEventId,
        @JsonProperty(SecurityEvent.FIELD_STATUS) SecurityEvent.Status status,
        @Nullable @JsonProperty(SecurityEvent.FIELD_OWNER) String owner,
        @Nullable @JsonProperty(SecurityEvent.FIELD_OPENED_AT) DateTime openedAt,
        @Nullable @JsonProperty(SecurityEvent.FIELD_CLOSED_AT) DateTime closedAt,
        @Nullable @JsonProperty(SecurityEvent.FIELD_UPDATED_AT) DateTime updatedAt,
        @Nullable @JsonProperty(SecurityEvent.FIELD_NOTES) @JsonSerialize(converter = HTMLSanitizerConverter.class) String notes,
        @JsonProperty(SecurityEvent.FIELD_IS_SECURITY_EVENT) boolean isSecurityEvent
) implements CommonEventSummary {

    public static CommonEventSummary fromEventSummary(CommonEventSummary eventSummary, SecurityEvent securityEvent) {
        return new SecurityEventSummary(eventSummary, securityEvent.id(), securityEvent.status(), securityEvent.owner(),
                securityEvent.openedAt(), securityEvent.closedAt(), securityEvent.updatedAt(), securityEvent.notes(),
                securityEvent.isSecurityEvent());
    }

    public static CommonEventSummary fromEvent(CommonEventSummary eventSummary) {
        return new SecurityEventSummary(eventSummary, null, SecurityEvent.Status.NEW, null, null, null, null, null, false);
    }

    /**
     * The event's id; it is written once, with the event's own columns.
     */
    @Override
    @JsonIgnore
    public String id() {
        return eventSummary.id();
    }
}
