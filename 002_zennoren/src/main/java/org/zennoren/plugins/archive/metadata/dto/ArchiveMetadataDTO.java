/*
 * Empty base type that Jackson deserializes by reading the "v" property and picking the subclass
 * registered under that name, "1" to "4"; JSON with no "v" at all is read as ArchiveMetadataDTOV1.
 */
package org.zennoren.plugins.archive.metadata.dto;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "v", defaultImpl = ArchiveMetadataDTOV1.class)
@JsonSubTypes({
        @JsonSubTypes.Type(value = ArchiveMetadataDTOV1.class, name = "1"),
        @JsonSubTypes.Type(value = ArchiveMetadataDTOV2.class, name = "2"),
        @JsonSubTypes.Type(value = ArchiveMetadataDTOV3.class, name = "3"),
        @JsonSubTypes.Type(value = ArchiveMetadataDTOV4.class, name = "4"),
})
public class ArchiveMetadataDTO {



}
