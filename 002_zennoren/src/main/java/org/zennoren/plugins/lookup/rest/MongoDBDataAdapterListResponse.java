/*
 * Immutable REST response that pairs a list of entries with a count, both serialized by Jackson.
 * count is set separately and nothing here ties it to entries.size(), so the code that builds the
 * response decides what it reports.
 */
package org.zennoren.plugins.lookup.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.List;

import org.zennoren.plugins.lookup.dto.MongoDBDataAdapterEntry;

/**
 * A list of a MongoDB data adapter's entries with their count.
 */
@AutoValue
@JsonAutoDetect
public abstract class MongoDBDataAdapterListResponse {
    @JsonProperty("entries")
    public abstract List<MongoDBDataAdapterEntry> entries();

    @JsonProperty("count")
    public abstract int count();

    /**
     * toBuilder copies both fields, so a caller can replace one of them, for example count, and
     * keep the other.
     */
    public abstract Builder toBuilder();

    public static Builder builder() {
        return new AutoValue_MongoDBDataAdapterListResponse.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder entries(List<MongoDBDataAdapterEntry> entries);

        public abstract Builder count(int count);

        public abstract MongoDBDataAdapterListResponse build();
    }
}
