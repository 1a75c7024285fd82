package org.zennoren.enterprise.integrations.azure.external.model;

import java.util.Arrays;

/**
 * What an Event Hubs event holds: one text message, lines of text, a JSON array of messages, lines
 * of GELF, or Azure diagnostic logs ({"records":[...]}).
 */
public enum AzureContentType {
    TEXT("Text"),
    TEXT_BATCH("Text, one message per line"),
    JSON_ARRAY("JSON array of messages"),
    GELF_BATCH("GELF, one message per line"),
    AZURE_SERVICES("Azure service logs");

    private final String displayString;

    AzureContentType(String displayString) {
        this.displayString = displayString;
    }

    public String displayString() {
        return displayString;
    }

    /** The constant of that name, ignoring case; AZURE_SERVICES for an unknown or empty name. */
    public static AzureContentType fromString(String name) {
        return Arrays.stream(values()).filter(type -> type.name().equalsIgnoreCase(name == null ? "" : name.trim()))
                .findFirst().orElse(AZURE_SERVICES);
    }
}
