/*
 * Carries one log message with its timestamp and its fields as name/value pairs; toString prints
 * the message, then a header, then each field as "name: value" on its own line.
 */
package org.zennoren.plugins.securityapp.investigations.ai.request;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public record LogEntry(
        @JsonProperty("timestamp") String timestamp,
        @JsonProperty("message") String message,
        @JsonProperty("additional_fields") List<AdditionalField> additionalFields) {
    @Deprecated
    @Override
    public String toString() {
        return "Message: \n"
                + message()
                + "\n\n split into the following fields: \n"
                + String.join("\n", additionalFields().stream().map(entry -> entry.name() + ": " + entry.value()).toList());
    }
}
