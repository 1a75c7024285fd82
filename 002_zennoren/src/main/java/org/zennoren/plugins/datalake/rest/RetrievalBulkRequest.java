package org.zennoren.plugins.datawarehouse.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.ws.rs.DefaultValue;

import java.util.Set;

import org.zennoren.plugins.datawarehouse.iceberg.IcebergFilter;

/**
 * Request body for bulk retrieval over the given streams. The JSON keys are snake_case, as the
 * annotations declare.
 */
public record RetrievalBulkRequest(@JsonProperty("stream_ids") Set<String> streamIds,
                                   @JsonProperty("inclusion_type") @DefaultValue("BOTH") IcebergFilter.InclusionType inclusionType) {
}
