/*
 * Record of a message's id and timestamp; Jackson treats both as required, and the accessors
 * repeat the property names so serialized output uses "id" and "timestamp".
 */
package org.zennoren.plugins.datalake.iceberg.query.request;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.joda.time.DateTime;

public record DataLakeMessage(
        @JsonProperty(value = "id", required = true) String id,
        @JsonProperty(value = "timestamp", required = true) DateTime timestamp
) {

    @JsonProperty(value = "id", required = true)
    @Override
    public String id() {
        return id;
    }

    @JsonProperty(value = "timestamp", required = true)
    @Override
    public DateTime timestamp() {
        return timestamp;
    }
}
