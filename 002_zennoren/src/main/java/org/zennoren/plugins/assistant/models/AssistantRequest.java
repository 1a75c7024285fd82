package org.zennoren.plugins.assistant.models;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Optional;

/**
 * A request to the assistant. Its type names the kind of request (and the AI proxy endpoint that
 * answers it); each kind is a Jackson subtype registered under that name in AssistantModule. Only
 * the payload is sent to the AI proxy.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
public interface AssistantRequest<T> {
    Optional<String> id();

    String type();

    T payload();
}
