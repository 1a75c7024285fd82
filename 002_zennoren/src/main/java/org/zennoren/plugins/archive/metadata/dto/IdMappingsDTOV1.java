/*
 * Describes the archive's id mappings for JSON. The abstract accessors write three maps under the
 * names streams, inputs and nodes, and Jackson reads them back through the builder's add methods,
 * which fill map builders the concrete class creates lazily.
 */
package org.zennoren.plugins.archive.metadata.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Stream, input and node ids mapped to their names, as written into the archive metadata file.
 */
@JsonAutoDetect
@JsonDeserialize(builder = AutoValue_IdMappingsDTOV1.Builder.class)
@AutoValue
public abstract class IdMappingsDTOV1 {
    /**
     * The accessors and the builder's add methods share these constants, so the property names
     * written and the ones read stay the same.
     */
    private static final String FIELD_STREAMS = "streams";
    private static final String FIELD_INPUTS = "inputs";
    private static final String FIELD_NODES = "nodes";

    @JsonProperty(FIELD_STREAMS)
    public abstract ImmutableMap<String, String> streamIds();

    @JsonProperty(FIELD_INPUTS)
    public abstract ImmutableMap<String, String> inputIds();

    @JsonProperty(FIELD_NODES)
    public abstract ImmutableMap<String, String> nodeIds();

    public static Builder builder() {
        return new AutoValue_IdMappingsDTOV1.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        abstract ImmutableMap.Builder<String, String> streamIdsBuilder();

        abstract ImmutableMap.Builder<String, String> inputIdsBuilder();

        abstract ImmutableMap.Builder<String, String> nodeIdsBuilder();

        /**
         * Jackson calls this with the whole streams object. Calls add up, and adding a key that is
         * already present makes build() fail. If the property is missing, the map stays empty.
         */
        @JsonProperty(FIELD_STREAMS)
        public Builder addStreamIds(Map<String, String> streamIds) {
            streamIdsBuilder().putAll(streamIds);
            return this;
        }

        @JsonProperty(FIELD_INPUTS)
        public Builder addInputIds(Map<String, String> inputIds) {
            inputIdsBuilder().putAll(inputIds);
            return this;
        }

        @JsonProperty(FIELD_NODES)
        public Builder addNodeIds(Map<String, String> nodeIds) {
            nodeIdsBuilder().putAll(nodeIds);
            return this;
        }

        public abstract IdMappingsDTOV1 build();
    }
}
