package org.zennoren.plugins.datalake.output;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

import org.zennoren.plugins.archive.indexer.IndexDocument;

/**
 * The journal record form that carries the message as the document that is indexed, so its
 * fields can be written into their own columns.
 */
public record DataLakeJournalRecordV2(@JsonProperty("stream_id") String streamId,
                                      @JsonProperty("message_id") String messageId,
                                      @JsonProperty("timestamp") Instant timestamp,
                                      @JsonProperty("indexed") boolean indexed,
                                      @JsonProperty("index_document") IndexDocument indexDocument) implements JournalRecord {
}
