/*
 * Describes one data lake for JSON using snake_case property names.
 * DataRowToIndexableMapperFactory looks entries up by id and reads their title.
 */
package org.zennoren.plugins.datalake.externaldatalake.api.info;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.zennoren.plugins.datalake.DataLakeStorageType;

public record DataLakeInfo(
        @JsonProperty("id") String id,
        @JsonProperty("type") DataLakeType type,
        @JsonProperty("title") String title,
        @JsonProperty("active") boolean active,
        @JsonProperty("storage_type") DataLakeStorageType storageType,
        @JsonProperty("stream_id") String streamId
) {
}
