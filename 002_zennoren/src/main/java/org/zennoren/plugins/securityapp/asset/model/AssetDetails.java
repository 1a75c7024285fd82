package org.zennoren.plugins.securityapp.asset.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Map;

/**
 * Type-specific part of an asset. The "type" property names the asset type; each type registers its
 * details class as a Jackson subtype under that name (AssetModule#addAssetType).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = AssetDetails.FIELD_TYPE, visible = true)
public interface AssetDetails {
    String FIELD_TYPE = "type";

    @JsonProperty(FIELD_TYPE)
    String type();

    /**
     * The details' fields as they are written into the asset index.
     */
    Map<String, Object> toIndexable();
}
