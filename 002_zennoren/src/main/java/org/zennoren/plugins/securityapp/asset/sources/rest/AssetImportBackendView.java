package org.zennoren.plugins.securityapp.asset.sources.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

import java.util.List;

import org.joda.time.DateTime;
import org.zennoren.plugins.securityapp.asset.sources.model.AssetImportBackendConfig;
import org.zennoren.plugins.securityapp.asset.vulnerability.rest.ScheduledConfigView;

/**
 * An asset import as the REST API shows it, its schedule in hours.
 */
public record AssetImportBackendView(@JsonProperty("id") String id,
                                     @JsonProperty("title") String title,
                                     @JsonProperty("description") @Nullable String description,
                                     @JsonProperty("category") @Nullable List<String> category,
                                     @JsonProperty("priority") @Nullable Integer priority,
                                     @JsonProperty("scheduled_config") ScheduledConfigView scheduledConfig,
                                     @JsonProperty("config") AssetImportBackendConfig config,
                                     @JsonProperty("asset_source_id") String assetSourceId,
                                     @JsonProperty("created_at") @Nullable DateTime createdAt,
                                     @JsonProperty("updated_at") @Nullable DateTime updatedAt,
                                     @JsonProperty("last_imported_at") @Nullable DateTime lastImportedAt) {
}
