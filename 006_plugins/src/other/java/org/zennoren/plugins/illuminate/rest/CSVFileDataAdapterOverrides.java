/*
 * Value type carrying one map of override keys to values, serialized as an object with a single
 * "overrides" property. Both builder() and the Jackson creator go through the same builder, so a
 * null map is rejected on every construction path.
 */
package org.zennoren.plugins.illuminate.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.Map;

@AutoValue
@JsonAutoDetect
abstract class CSVFileDataAdapterOverrides {
    @JsonProperty
    public abstract Map<String, String> overrides();

    public static Builder builder() {
        return new AutoValue_CSVFileDataAdapterOverrides.Builder();
    }

    @JsonCreator
    public static CSVFileDataAdapterOverrides create(@JsonProperty("overrides") Map<String, String> overrides) {
        // A JSON body without "overrides" passes null here, and the builder's null check fails
        // deserialization.
        return builder().overrides(overrides).build();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract CSVFileDataAdapterOverrides build();

        public abstract Builder overrides(Map<String, String> overrides);
    }
}
