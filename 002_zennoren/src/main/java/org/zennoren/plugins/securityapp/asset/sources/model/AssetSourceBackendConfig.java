package org.zennoren.plugins.securityapp.asset.sources.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import org.graylog2.plugin.rest.ValidationResult;

/**
 * The connection part of an asset source: where the source lives and how to sign in to it. The
 * type names the source and registers as a Jackson subtype (AssetModule).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
public interface AssetSourceBackendConfig {
    @JsonProperty("type")
    String type();

    /**
     * Adds an error for each setting that cannot be used.
     */
    void validate(ValidationResult result);
}
