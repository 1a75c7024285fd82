/*
 * JSON body for restoring several data warehouse archives in one request, with an optional stream
 * filter.
 */
package org.zennoren.plugins.datawarehouse.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

public record DataWarehouseRestoreBulkRequest(@JsonProperty("archives") List<String> archives,
                                              @Nullable @JsonProperty("stream_filter") Set<String> streamFilter) {
    public DataWarehouseRestoreBulkRequest {
        // A missing or null stream_filter becomes an empty immutable set, so readers never see
        // null.
        if (streamFilter == null) {
            streamFilter = Set.of();
        }
    }
}
