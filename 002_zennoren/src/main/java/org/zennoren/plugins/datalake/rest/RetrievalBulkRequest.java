package org.zennoren.plugins.datalake.rest;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Set;

/**
 * A request to retrieve everything that matches the field filters from one data lake, as
 * background jobs. Its "type" tells the internal data lake from an external one.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
public interface RetrievalBulkRequest {
    @JsonProperty("type")
    String type();

    @JsonProperty("data_lake_id")
    String dataLakeId();

    @JsonProperty("field_filters")
    Set<RetrievalFilter> retrievalFieldFilters();

    /**
     * How the field filters combine.
     */
    @JsonProperty("operator")
    RetrievalFilter.Operator operator();
}
