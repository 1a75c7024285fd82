/*
 * Cluster event carrying an unmodifiable set of deleted asset ids.
 */
package org.zennoren.plugins.securityapp.asset.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

/** Cluster event: assets with these ids were deleted. */
public record AssetDeleted(@JsonProperty("ids") Set<String> ids) {
    @JsonCreator
    public AssetDeleted {
        // Set.copyOf throws on a null set or a null id.
        ids = Set.copyOf(ids);
    }

    public static AssetDeleted create(String id) {
        return new AssetDeleted(Set.of(id));
    }
}
