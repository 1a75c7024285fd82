/*
 * Immutable record of one assistant exchange: the request sent, the response returned, and a
 * timestamp, each exposed to Jackson as a JSON property.
 */
package org.zennoren.plugins.assistant.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

public record AssistantHistory(@JsonProperty AssistantRequest<?> request,
                               @JsonProperty AssistantResponse response,
                               @JsonProperty Date timestamp) {
}
