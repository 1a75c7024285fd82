package org.zennoren.plugins.datalake.backend;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

/**
 * Describes the active Data Lake backend: its id and title, and whether the Data Lake is enabled.
 */
public record DataLakeBackendUpdateEvent(
        @JsonProperty("enabled") boolean enabled,
        @JsonProperty("backend_id") @Nullable String backendId,
        @JsonProperty("backend_title") @Nullable String backendTitle
) {

    /**
     * Returns an event indicating that the given backend is now the active backend and that the Data Lake is enabled.
     */
    public static DataLakeBackendUpdateEvent forBackend(@Nullable DataLakeBackendConfig config) {
        // A null config maps to the disabled event, so a lookup result that finds no active
        // backend can be passed straight in.
        if (config == null) {
            return disabled();
        }
        return new DataLakeBackendUpdateEvent(true, config.id(), config.title());
    }

    /**
     * Returns an event indicating that no active backend exists and the Data Lake is disabled now.
     */
    public static DataLakeBackendUpdateEvent disabled() {
        return new DataLakeBackendUpdateEvent(false, null, null);
    }
}
