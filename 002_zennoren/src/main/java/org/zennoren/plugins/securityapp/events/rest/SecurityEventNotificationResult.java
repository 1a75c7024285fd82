/*
 * Per-event outcome in bulk results. Null fields are omitted, so OK entries show a response and
 * FAILURE entries show an error.
 */
package org.zennoren.plugins.securityapp.events.rest;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public record SecurityEventNotificationResult(
        Status status,
        SecurityEventNotificationResponse response,
        String error
) {
    public enum Status {
        OK,
        FAILURE
    }
}
