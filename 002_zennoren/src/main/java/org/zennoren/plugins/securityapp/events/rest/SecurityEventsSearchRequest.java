/*
 * Immutable request for one page of security events, read from JSON through its AutoValue builder.
 * In create(), filter defaults to an empty filter and query to an empty string, so a request may
 * leave both out. Page, per page, time range, sort field, sort direction and time zone have no
 * defaults, and build() fails if any of them is missing.
 */
package org.zennoren.plugins.securityapp.events.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;
import org.graylog2.rest.models.SortOrder;
import org.joda.time.DateTimeZone;
import org.jspecify.annotations.Nullable;

/**
 * One page of the security event search: time range, query, filter and sort.
 */
@AutoValue
@JsonAutoDetect
@JsonDeserialize(builder = SecurityEventsSearchRequest.Builder.class)
public abstract class SecurityEventsSearchRequest {
    /**
     * Page and per_page are primitive ints with no range check here, but AutoValue still requires
     * both to be set.
     */
    @JsonProperty("page")
    public abstract int page();

    @JsonProperty("per_page")
    public abstract int perPage();

    @JsonProperty("timerange")
    public abstract TimeRange timerange();

    /**
     * The sort field is a free string, not checked here against any list of fields.
     */
    @JsonProperty("sort_by")
    public abstract String sortBy();

    @JsonProperty("sort_direction")
    public abstract SortOrder sortDirection();

    @JsonProperty("filter")
    public abstract SecurityEventsFilter filter();

    @JsonProperty("timezone")
    public abstract DateTimeZone timezone();

    @JsonProperty("query")
    public abstract String query();

    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            // The default filter comes from SecurityEventsFilter's own builder, so its sets are
            // all empty too.
            return new AutoValue_SecurityEventsSearchRequest.Builder()
                    .filter(SecurityEventsFilter.builder().build())
                    .query("");
        }

        @JsonProperty("page")
        public abstract Builder page(int page);

        @JsonProperty("per_page")
        public abstract Builder perPage(int perPage);

        @JsonProperty("timerange")
        public abstract Builder timerange(TimeRange timerange);

        @JsonProperty("sort_by")
        public abstract Builder sortBy(String sortBy);

        @JsonProperty("sort_direction")
        public abstract Builder sortDirection(SortOrder sortDirection);

        @JsonProperty("filter")
        public abstract Builder filter(SecurityEventsFilter filter);

        @JsonProperty("timezone")
        public abstract Builder timezone(DateTimeZone timezone);

        @JsonProperty("query")
        public abstract Builder query(String query);

        public abstract SecurityEventsSearchRequest build();
    }
}
