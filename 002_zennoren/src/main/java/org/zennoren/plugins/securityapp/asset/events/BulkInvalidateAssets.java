package org.zennoren.plugins.securityapp.asset.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

/**
 * Cluster event: the stored assets with these ids changed in bulk (for example their risk scores),
 * so cached copies are stale.
 */
public record BulkInvalidateAssets(@JsonProperty("asset_ids") Set<String> assetIds) {
    @JsonCreator
    public BulkInvalidateAssets {
        assetIds = Set.copyOf(assetIds);
    }
}
