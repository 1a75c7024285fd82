/*
 * Immutable request for counts of matching security events per value of one column, read from JSON
 * through its AutoValue builder. Unlike the search request, create() sets no defaults, so every
 * property, including filter, query and include_all, must be given or build() fails.
 */
package org.zennoren.plugins.securityapp.events.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;
import org.joda.time.DateTimeZone;
import org.jspecify.annotations.Nullable;

/**
 * Asks how many security events matching a search fall on each value of one column.
 */
@AutoValue
@JsonAutoDetect
@JsonDeserialize(builder = SecurityEventsSlicesRequest.Builder.class)
public abstract class SecurityEventsSlicesRequest {
    /**
     * Query has no default here, so an empty query has to be sent as an empty string.
     */
    @JsonProperty("query")
    public abstract String query();

    @JsonProperty("filter")
    public abstract SecurityEventsFilter filter();

    @JsonProperty("timerange")
    public abstract TimeRange timerange();

    @JsonProperty("timezone")
    public abstract DateTimeZone timezone();

    /**
     * The column name is a free string, not checked here against the fields that can be sliced.
     */
    @JsonProperty("slice_column")
    public abstract String sliceColumn();

    /**
     * A primitive boolean cannot be null, but AutoValue still requires it to be set before
     * build().
     */
    @JsonProperty("include_all")
    public abstract boolean includeAll();

    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            return new AutoValue_SecurityEventsSlicesRequest.Builder();
        }

        @JsonProperty("query")
        public abstract Builder query(String query);

        @JsonProperty("filter")
        public abstract Builder filter(SecurityEventsFilter filter);

        @JsonProperty("timerange")
        public abstract Builder timerange(TimeRange timerange);

        @JsonProperty("timezone")
        public abstract Builder timezone(DateTimeZone timezone);

        @JsonProperty("slice_column")
        public abstract Builder sliceColumn(String sliceColumn);

        @JsonProperty("include_all")
        public abstract Builder includeAll(boolean includeAll);

        public abstract SecurityEventsSlicesRequest build();
    }
}
