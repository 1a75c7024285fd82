/*
 * Immutable assistant reply that carries only its text, serialized as one JSON property.
 */
package org.zennoren.plugins.assistant.models;

import com.fasterxml.jackson.annotation.JsonProperty;

public record AssistantResponse(@JsonProperty String text) {
}
