/*
 * Reads and writes versioned archive settings as JSON: the "v" property selects which of the four
 * versioned subclasses Jackson builds, and input without "v" falls back to the version 1 shape.
 */
package org.zennoren.plugins.archive.config.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.EXISTING_PROPERTY,
        property = ArchiveConfigDTO.FIELD_VERSION,
        defaultImpl = ArchiveConfigDTOV1.class
)
@JsonSubTypes({
        @JsonSubTypes.Type(value = ArchiveConfigDTOV1.class, name = "1"),
        @JsonSubTypes.Type(value = ArchiveConfigDTOV2.class, name = "2"),
        @JsonSubTypes.Type(value = ArchiveConfigDTOV3.class, name = "3"),
        @JsonSubTypes.Type(value = ArchiveConfigDTOV4.class, name = "4")
})
public abstract class ArchiveConfigDTO {
    // Because the type id is an existing property, each subclass must itself write this key
    // through its v() accessor.
    protected static final String FIELD_VERSION = "v";

    @JsonProperty(FIELD_VERSION)
    abstract public String v();
}
