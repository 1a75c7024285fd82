package org.zennoren.plugins.datalake.archive;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.Map;

/**
 * The size estimates of several streams for one time range, by stream id, with their sums.
 */
public record SizeEstimatesOverview(
        @JsonProperty("from") Instant from,
        @JsonProperty("to") Instant to,
        @JsonProperty("estimates") Map<String, SizeEstimate> estimates,
        @JsonProperty("row_count") long rowCount,
        @JsonProperty("size_bytes") long sizeBytes,
        @JsonProperty("files_count") long filesCount) {
}
