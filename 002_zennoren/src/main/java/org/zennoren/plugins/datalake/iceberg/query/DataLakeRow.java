/*
 * Holds one result row as a map of field names to values, serialised under "message".
 */
package org.zennoren.plugins.datalake.iceberg.query;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

public record DataLakeRow(
        @JsonProperty("message") Map<String, Object> dataLakeMessage) {
}
