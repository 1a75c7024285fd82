/*
 * Immutable holder of three string-to-string maps for streams, inputs and nodes, which Jackson
 * reads and writes under those JSON names.
 */
package org.zennoren.plugins.archive.metadata;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.Map;

@JsonAutoDetect
@AutoValue
public abstract class IdMappings {
    @JsonProperty("streams")
    public abstract Map<String, String> getStreamIds();

    @JsonProperty("inputs")
    public abstract Map<String, String> getInputIds();

    @JsonProperty("nodes")
    public abstract Map<String, String> getNodeIds();

    /**
     * Jackson calls this factory when deserializing, matching its parameters by the same names the
     * getters are written under.
     */
    @JsonCreator
    public static IdMappings create(@JsonProperty("streams") Map<String, String> streamIds,
                                    @JsonProperty("inputs") Map<String, String> inputIds,
                                    @JsonProperty("nodes") Map<String, String> nodeIds) {
        return new AutoValue_IdMappings(streamIds, inputIds, nodeIds);
    }
}
