/*
 * Request body carrying a set of stream ids and the enabled flag to apply to them.
 */
package org.zennoren.plugins.datawarehouse.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

public record DataWarehouseConfigEnableRequest(@JsonProperty("stream_ids") Set<String> streamIds,
                                               @JsonProperty("enabled") boolean enabled) {
}
