/*
 * Cursor holding the id and timestamp, both as strings, of the last row seen; the filter creator
 * turns it into a condition that selects only later rows.
 */
package org.zennoren.plugins.datalake.iceberg.query.request;

import com.fasterxml.jackson.annotation.JsonProperty;

public record SearchAfter(
        @JsonProperty("id") String id,
        @JsonProperty("timestamp") String timestamp
) {

    @JsonProperty("id")
    @Override
    public String id() {
        return id;
    }

    @JsonProperty("timestamp")
    @Override
    public String timestamp() {
        return timestamp;
    }
}
