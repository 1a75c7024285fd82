/*
 * Defines the paginable search result for data lake row queries, which Jackson writes under the
 * type name iceberg-rows and reads back through its Builder. The static factories and the JSON
 * creator all start builders with type already set to that name, so neither callers nor
 * deserialized payloads need to supply it. Paging returns a copy that keeps only one page of
 * messages.
 */
package org.zennoren.plugins.datalake.common.search;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.zennoren.plugins.views.search.searchtypes.results.PaginableResults;
import org.graylog2.plugin.indexer.searches.timeranges.AbsoluteRange;
import org.graylog2.rest.models.messages.responses.ResultMessageSummary;

@AutoValue
@JsonInclude(JsonInclude.Include.NON_ABSENT)
@JsonTypeName(DataLakeSearchResult.NAME)
@JsonDeserialize(builder = DataLakeSearchResult.Builder.class)
public abstract class DataLakeSearchResult implements PaginableResults<DataLakeSearchResult> {
    public static final String NAME = "iceberg-rows";
    @JsonProperty
    public abstract String id();

    @JsonProperty
    @Override
    public abstract String type();

    @JsonProperty
    public abstract List<ResultMessageSummary> messages();

    @JsonProperty
    public abstract AbsoluteRange effectiveTimerange();

    @JsonProperty
    public abstract long totalResults();

    @JsonIgnore
    @Override
    public DataLakeSearchResult withResultsLimitedTo(int page, int perPage) {
        return toBuilder().messages(
                this.messages()
                        .stream()
                        .skip((long) (page - 1) * perPage)
                        .limit(perPage)
                        .collect(Collectors.toList()))
                .build();
    }

    public static Builder builder() {
        return new AutoValue_DataLakeSearchResult.Builder().type(NAME);
    }

    public abstract Builder toBuilder();

    /**
     * Starts a builder whose id is the given search type id and whose type is already set.
     */
    public static Builder result(String searchTypeId) {
        return DataLakeSearchResult.builder().id(searchTypeId);
    }

    @AutoValue.Builder
    public static abstract class Builder {
        @JsonCreator
        public static Builder create() {
            // Explicitly set the type to make it possible to use the json deserialization system/helpers.
            return new AutoValue_DataLakeSearchResult.Builder().type(NAME);
        }

        @JsonProperty
        public abstract Builder id(String id);

        @JsonProperty
        public abstract Builder name(@Nullable String name);

        @JsonProperty
        public abstract Builder type(String type);

        @JsonProperty
        public abstract Builder messages(List<ResultMessageSummary> messages);

        @JsonProperty
        public abstract Builder totalResults(long totalResults);

        @JsonProperty
        public abstract Builder effectiveTimerange(AbsoluteRange effectiveTimerange);

        public abstract DataLakeSearchResult build();
    }
}
