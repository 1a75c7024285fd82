package org.zennoren.plugins.securityapp.asset.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.zennoren.plugins.securityapp.asset.model.AssetDto;

/**
 * Cluster event: assets were saved. It carries the saved assets, so every node can drop its cached
 * entries for their old and new field values.
 */
public record AssetSaved(@JsonProperty("assets") List<AssetDto> assets) {
    @JsonCreator
    public AssetSaved {
        assets = List.copyOf(assets);
    }

    public static AssetSaved create(AssetDto asset) {
        return new AssetSaved(List.of(asset));
    }
}
