package org.zennoren.plugins.datalake.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Request body naming the streams whose Data Lake data is to be deleted.
 */
public record DataLakeDeletionBulkRequest(@JsonProperty("stream_ids") List<String> streamIds) {
    public DataLakeDeletionBulkRequest {
        streamIds = streamIds == null ? List.of() : streamIds;
    }
}
