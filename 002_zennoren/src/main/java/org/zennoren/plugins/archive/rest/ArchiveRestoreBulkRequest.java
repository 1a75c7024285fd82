package org.zennoren.plugins.archive.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.Map;
import java.util.Set;

/**
 * Archives to restore in one request: archive ids by the id of the backend that holds them.
 */
@AutoValue
@JsonAutoDetect
public abstract class ArchiveRestoreBulkRequest {
    private static final String FIELD_ARCHIVES = "archives";

    @JsonProperty(FIELD_ARCHIVES)
    public abstract Map<String, Set<String>> archives();

    @JsonCreator
    public static ArchiveRestoreBulkRequest create(@JsonProperty(FIELD_ARCHIVES) Map<String, Set<String>> archives) {
        return new AutoValue_ArchiveRestoreBulkRequest(archives);
    }
}
