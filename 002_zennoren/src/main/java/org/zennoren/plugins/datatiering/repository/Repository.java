package org.zennoren.plugins.datatiering.repository;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * A snapshot repository of the search cluster that holds the warm tier. The settings are the ones
 * the search cluster takes for the repository's type.
 */
public interface Repository {
    @JsonProperty("name")
    String name();

    @JsonProperty("type")
    String type();

    @JsonProperty("settings")
    Map<String, String> settings();

    /**
     * Settings with a value only, in the given order.
     */
    static Map<String, String> settingsOf(String... keysAndValues) {
        final Map<String, String> settings = new java.util.LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) {
                settings.put(keysAndValues[i], keysAndValues[i + 1]);
            }
        }
        return settings;
    }
}
