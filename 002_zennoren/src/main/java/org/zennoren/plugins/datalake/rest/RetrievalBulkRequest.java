package org.zennoren.plugins.datalake.rest;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Set;

/**
 * Request body for bulk retrieval from one data lake. The JSON keys are snake_case, as the
 * annotations declare; its "type" tells the internal data lake from an external one.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
public interface RetrievalBulkRequest {
    @JsonProperty("type") String type();

    @JsonProperty("data_lake_id") String dataLakeId();

    @JsonProperty("field_filters") Set<RetrievalFilter> retrievalFieldFilters();

    @JsonProperty("operator") RetrievalFilter.Operator operator();
}
