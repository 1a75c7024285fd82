/*
 * Request to fetch a single message from a stream by its id and timestamp, with an optional
 * timeout. The filter creator uses the timestamp as both bounds of the time range and adds an
 * equality filter on "id".
 */
package org.zennoren.plugins.datalake.iceberg.query.request;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.joda.time.DateTime;

public record SingleMessageQueryRequest(
        @JsonProperty(value = "stream_id", required = true) String streamId,
        @JsonProperty(value = "message_id", required = true) String messageId,
        @JsonProperty(value = "timestamp", required = true) DateTime timestamp,
        @JsonProperty("timeout") Long timeout
) {

    @JsonProperty(value = "stream_id", required = true)
    @Override
    public String streamId() {
        return streamId;
    }

    @JsonProperty(value = "message_id", required = true)
    @Override
    public String messageId() {
        return messageId;
    }

    @JsonProperty(value = "timestamp", required = true)
    @Override
    public DateTime timestamp() {
        return timestamp;
    }

    @JsonProperty("timeout")
    @Override
    public Long timeout() {
        return timeout;
    }
}
