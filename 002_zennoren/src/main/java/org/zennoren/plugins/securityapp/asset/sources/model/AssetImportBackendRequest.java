/*
 * Holds the fields of an import as a REST request sends them; Jackson reads the JSON through the
 * canonical constructor, which fills in a schedule when none is sent.
 */
package org.zennoren.plugins.securityapp.asset.sources.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

import java.util.List;

import org.zennoren.plugins.securityapp.asset.vulnerability.rest.ScheduledConfigView;

/**
 * An import as a REST request creates or changes it. Without a schedule the import is unscheduled.
 */
public record AssetImportBackendRequest(@JsonProperty("title") String title,
                                        @JsonProperty("description") @Nullable String description,
                                        @JsonProperty("category") @Nullable List<String> category,
                                        @JsonProperty("priority") @Nullable Integer priority,
                                        @JsonProperty("scheduled_config") @Nullable ScheduledConfigView scheduledConfig,
                                        @JsonProperty("config") AssetImportBackendConfig config) {
    @JsonCreator
    public AssetImportBackendRequest {
        // Replacing a null here means no later code has to handle a null scheduledConfig; the
        // substitute is ScheduledConfigView(false, 0).
        if (scheduledConfig == null) {
            scheduledConfig = new ScheduledConfigView(false, 0);
        }
    }
}
