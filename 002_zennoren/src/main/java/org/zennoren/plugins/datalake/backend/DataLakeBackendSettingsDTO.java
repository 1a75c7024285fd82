/*
 * Serves as the polymorphic base for backend settings: Jackson reads the existing "type" property
 * and picks the subclass registered under that name, for example "fs-1" gives
 * FSBackendSettingsDTO. Each subclass supplies its Iceberg catalog properties and its storage
 * location.
 */
package org.zennoren.plugins.datalake.backend;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Map;

import org.graylog2.security.encryption.EncryptedValueService;

/**
 * With EXISTING_PROPERTY, type is both the discriminator and an ordinary property, so each
 * subclass must declare type() and its Builder must accept it.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = DataLakeBackendSettingsDTO.FIELD_TYPE)
@JsonSubTypes({
        @JsonSubTypes.Type(value = FSBackendSettingsDTO.class, name = FSBackendSettingsDTO.TYPE_NAME),
        @JsonSubTypes.Type(value = S3BackendSettingsDTO.class, name = S3BackendSettingsDTO.TYPE_NAME),
        @JsonSubTypes.Type(value = GCSBackendSettingsDTO.class, name = GCSBackendSettingsDTO.TYPE_NAME),
        @JsonSubTypes.Type(value = AzureBackendSettingsDTO.class, name = AzureBackendSettingsDTO.TYPE_NAME)
})
public abstract class DataLakeBackendSettingsDTO {
    protected static final String FIELD_TYPE = "type";
    public static final String FIELD_OUTPUT_PATH = "output_path";

    @JsonProperty(FIELD_TYPE)
    public abstract String type();

    public abstract String outputPath();

    /**
     * Returns Iceberg catalog configuration properties for this data lake backend.
     */
    public abstract Map<String, String> toIcebergProperties(EncryptedValueService encryptedValueService, String dataDir);

    /**
     * Returns the storage location for this data lake backend.
     */
    public abstract String dataLakeLocation();

    // By default the new settings replace the old ones entirely; subclasses that hold secrets
    // override this to carry the stored secret over.
    public DataLakeBackendSettingsDTO prepareForUpdate(final DataLakeBackendSettingsDTO newConfig) {
        return newConfig;
    }
}
