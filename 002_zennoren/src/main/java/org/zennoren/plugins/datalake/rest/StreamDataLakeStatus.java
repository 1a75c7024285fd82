package org.zennoren.plugins.datalake.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Whether Data Lake archiving is enabled for a stream.
 */
public record StreamDataLakeStatus(@JsonProperty("stream_id") String streamId,
                                   @JsonProperty("enabled") boolean enabled) {
}
