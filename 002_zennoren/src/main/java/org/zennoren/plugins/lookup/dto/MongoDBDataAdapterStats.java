/*
 * Immutable value holding a single count, which Jackson serializes as entries_count; instances are
 * made only through the builder.
 */
package org.zennoren.plugins.lookup.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

/**
 * What the stats endpoint reports about one MongoDB data adapter.
 */
@AutoValue
@JsonAutoDetect
public abstract class MongoDBDataAdapterStats {
    /**
     * A primitive long, so it can never be null, but build() fails if entriesCount was never set
     * on the builder.
     */
    @JsonProperty("entries_count")
    public abstract long entriesCount();

    public static Builder builder() {
        return new AutoValue_MongoDBDataAdapterStats.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder entriesCount(long entriesCount);

        public abstract MongoDBDataAdapterStats build();
    }
}
