/*
 * Polymorphic base of the archive backend settings that Jackson reads and writes. The "type"
 * property, which each settings object already carries, selects the subtype through
 * AutoValueTypeIdResolver. Because visible is true, that value also reaches the subtype's own type
 * property on read. Four subtypes are registered: file system, S3, GCS and Azure. Each has a
 * TYPE_NAME constant, and every settings object also carries an "output_path".
 */
package org.zennoren.plugins.archive.backends;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeIdResolver;

import org.zennoren.plugins.archive.backends.azure.AzureBackendSettingsDTOV1;
import org.zennoren.plugins.archive.backends.fs.FSBackendSettingsDTOV1;
import org.zennoren.plugins.archive.backends.gcs.GcsBackendSettingsDTOV1;
import org.zennoren.plugins.archive.backends.s3.S3BackendSettingsDTOV1;
import org.zennoren.plugins.archive.jackson.AutoValueTypeIdResolver;

/**
 * Stored settings of an archive backend. The existing "type" property names the settings class,
 * which is also the key of the backend factory (see ArchiveBackendFactory).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CUSTOM, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = ArchiveBackendSettingsDTO.FIELD_TYPE, visible = true)
@JsonTypeIdResolver(AutoValueTypeIdResolver.class)
@JsonSubTypes({
        // A new backend settings class needs an entry here so Jackson knows it as a subtype of
        // this interface.
        @JsonSubTypes.Type(value = FSBackendSettingsDTOV1.class, name = FSBackendSettingsDTOV1.TYPE_NAME),
        @JsonSubTypes.Type(value = S3BackendSettingsDTOV1.class, name = S3BackendSettingsDTOV1.TYPE_NAME),
        @JsonSubTypes.Type(value = GcsBackendSettingsDTOV1.class, name = GcsBackendSettingsDTOV1.TYPE_NAME),
        @JsonSubTypes.Type(value = AzureBackendSettingsDTOV1.class, name = AzureBackendSettingsDTOV1.TYPE_NAME)
})
public interface ArchiveBackendSettingsDTO {
    String FIELD_TYPE = "type";
    String FIELD_OUTPUT_PATH = "output_path";

    @JsonProperty(FIELD_TYPE)
    String type();

    @JsonProperty(FIELD_OUTPUT_PATH)
    String outputPath();

    // The subtypes' builders implement this, so Jackson sets type and output_path through the same
    // property names the getters write.
    interface ArchiveBackendSettingsDTOBuilder<T> {
        @JsonProperty(FIELD_TYPE)
        T type(String type);

        @JsonProperty(FIELD_OUTPUT_PATH)
        T outputPath(String outputPath);
    }
}
