/*
 * Request body for a data lake search over one stream: time range, field filters combined by an
 * operator, chosen fields, an optional search-after cursor, and limit, page size and timeout.
 * Unknown JSON properties are ignored, and three accessors replace missing values with defaults.
 */
package org.zennoren.plugins.datalake.iceberg.query.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Set;

import org.zennoren.plugins.datalake.iceberg.filter.IcebergFilter;
import org.zennoren.plugins.datalake.rest.RetrievalFilter;
import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;

@JsonIgnoreProperties(ignoreUnknown = true)
public record DataLakeQueryRequest(
        @JsonProperty("timerange") TimeRange timerange,
        @JsonProperty("inclusion_type") IcebergFilter.InclusionType inclusionType,
        @JsonProperty("field_filters") Set<RetrievalFilter> retrievalFieldFilters,
        @JsonProperty("fields") List<String> fields,
        @JsonProperty("search_after") SearchAfter searchAfter,
        @JsonProperty(value = "stream_id", required = true) String streamId,
        @JsonProperty("limit") int limit,
        @JsonProperty("page_size") int pageSize,
        @JsonProperty("timeout") Long timeout,
        @JsonProperty("operator") RetrievalFilter.Operator operator
) {

    /**
     * An absent or zero limit becomes 10; the progress listener divides by this value when it
     * estimates percentages.
     */
    public int limit() {
        return limit == 0 ? 10 : limit;
    }

    /**
     * A null inclusion type becomes BOTH.
     */
    public IcebergFilter.InclusionType inclusionType() {
        return inclusionType == null ? IcebergFilter.InclusionType.BOTH : inclusionType;
    }

    /**
     * A null operator becomes AND.
     */
    public RetrievalFilter.Operator operator() {
        return operator == null ? RetrievalFilter.Operator.AND : operator;
    }

    @JsonProperty("timerange")
    @Override
    public TimeRange timerange() {
        return timerange;
    }

    @JsonProperty("field_filters")
    @Override
    public Set<RetrievalFilter> retrievalFieldFilters() {
        return retrievalFieldFilters;
    }

    @JsonProperty("fields")
    @Override
    public List<String> fields() {
        return fields;
    }

    @JsonProperty("search_after")
    @Override
    public SearchAfter searchAfter() {
        return searchAfter;
    }

    @JsonProperty(value = "stream_id", required = true)
    @Override
    public String streamId() {
        return streamId;
    }

    /**
     * pageSize has no default, so an absent value reads as 0.
     */
    @JsonProperty("page_size")
    @Override
    public int pageSize() {
        return pageSize;
    }

    /**
     * The timeout is a boxed Long and stays null when it is not sent.
     */
    @JsonProperty("timeout")
    @Override
    public Long timeout() {
        return timeout;
    }
}
