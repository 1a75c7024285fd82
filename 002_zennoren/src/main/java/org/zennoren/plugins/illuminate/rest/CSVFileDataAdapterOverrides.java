/*
 * Immutable AutoValue carrier for a map from override keys to values, serialized by Jackson as a
 * JSON object with one overrides field. Jackson builds instances through create(), which uses the
 * builder, so JSON input and Java callers take the same path. build() is package-private, so only
 * code in this package can finish a builder.
 */
package org.zennoren.plugins.illuminate.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.Map;

@JsonAutoDetect()
@AutoValue
public abstract class CSVFileDataAdapterOverrides {

    @JsonProperty
    public abstract Map<String, String> overrides();

    static public Builder builder() {
        return new AutoValue_CSVFileDataAdapterOverrides.Builder();
    }

    @JsonCreator
    public static CSVFileDataAdapterOverrides create(@JsonProperty("overrides") Map<String, String> overrides) {
        return CSVFileDataAdapterOverrides.builder()
                .overrides(overrides)
                .build();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder overrides(Map<String, String> overrides);

        abstract CSVFileDataAdapterOverrides build();
    }
}
