/*
 * Response body for a single notification run: a list of messages serialized under the messages
 * key.
 */
package org.zennoren.plugins.securityapp.events.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public record SecurityEventNotificationResponse(
        @JsonProperty("messages") List<String> messages
) {
}
