/*
 * Immutable record of one archive segment's path and size, made through an AutoValue-generated
 * builder; Jackson writes JSON from the annotated accessors and reads it back by calling the
 * matching builder setters, then build().
 */
package org.zennoren.plugins.archive.metadata.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

@AutoValue
@JsonAutoDetect
@JsonDeserialize(builder = AutoValue_ArchiveSegmentDTOV1.Builder.class)
public abstract class ArchiveSegmentDTOV1 {

    @JsonProperty(FIELD_PATH)
    public abstract String path();

    @JsonProperty(FIELD_SIZE)
    public abstract long size();

    @AutoValue.Builder
    public static abstract class Builder {
        @JsonProperty(FIELD_PATH)
        public abstract Builder path(String path);

        @JsonProperty(FIELD_SIZE)
        public abstract Builder size(long size);

        public abstract ArchiveSegmentDTOV1 build();
    }

    /**
     * Used by both the accessor and builder annotations, so the JSON keys that are written and
     * read always match.
     */
    private static final String FIELD_PATH = "path";
    private static final String FIELD_SIZE = "size";

    public static Builder builder() {
        return new AutoValue_ArchiveSegmentDTOV1.Builder();
    }
}
