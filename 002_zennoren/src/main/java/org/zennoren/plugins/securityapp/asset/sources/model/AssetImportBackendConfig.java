package org.zennoren.plugins.securityapp.asset.sources.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Optional;

import org.graylog2.plugin.rest.ValidationResult;
import org.zennoren.plugins.securityapp.asset.vulnerability.model.ScannerDto;

/**
 * What one import of a source fetches (its filters and options). The type names the import backend
 * and registers as a Jackson subtype (AssetModule).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
public interface AssetImportBackendConfig {
    @JsonProperty("type")
    String type();

    /**
     * Adds an error for each setting that cannot be used.
     */
    void validate(ValidationResult result);

    /**
     * The vulnerability scanner that an import of this kind brings along, if any; most bring none.
     */
    default Optional<ScannerDto> toScannerDto(String importBackendId, AssetSourceBackendDto sourceDto) {
        return Optional.empty();
    }
}
