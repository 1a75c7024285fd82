package org.zennoren.plugins.datalake.output;

import java.time.Instant;

/**
 * A message of a stream as the Data Lake journal holds it until it is written into the stream's
 * table.
 */
public interface JournalRecord {
    String streamId();

    String messageId();

    Instant timestamp();

    /**
     * Whether the message was also written to the search index.
     */
    boolean indexed();
}
