package org.zennoren.plugins.datalake.output;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

/**
 * The first journal record form: the message as raw bytes, nothing else of it.
 */
public record DataLakeJournalRecord(@JsonProperty("stream_id") String streamId,
                                    @JsonProperty("message_id") String messageId,
                                    @JsonProperty("timestamp") Instant timestamp,
                                    @JsonProperty("indexed") boolean indexed,
                                    @JsonProperty("message") byte[] message) implements JournalRecord {
}
