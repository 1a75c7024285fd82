/*
 * Immutable id-mapping value with a single factory that serves both code and Jackson; Jackson
 * passes the streams, inputs and nodes keys as its arguments.
 */
package org.zennoren.plugins.archive.metadata.db.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.Map;

/**
 * Stream, input and node ids of an archive mapped to their names, as stored in the catalog.
 */
@AutoValue
@JsonAutoDetect
public abstract class IdMappingsDTO {
    private static final String FIELD_STREAMS = "streams";
    private static final String FIELD_INPUTS = "inputs";
    private static final String FIELD_NODES = "nodes";

    @JsonProperty(FIELD_STREAMS)
    public abstract Map<String, String> streamIds();

    @JsonProperty(FIELD_INPUTS)
    public abstract Map<String, String> inputIds();

    @JsonProperty(FIELD_NODES)
    public abstract Map<String, String> nodeIds();

    /**
     * Jackson passes null for a key missing from the JSON, and the constructor then throws
     * NullPointerException, so all three keys are required. The maps are passed on without
     * copying.
     */
    @JsonCreator
    public static IdMappingsDTO create(@JsonProperty(FIELD_STREAMS) Map<String, String> streamIds,
                                       @JsonProperty(FIELD_INPUTS) Map<String, String> inputIds,
                                       @JsonProperty(FIELD_NODES) Map<String, String> nodeIds) {
        return new AutoValue_IdMappingsDTO(streamIds, inputIds, nodeIds);
    }
}
