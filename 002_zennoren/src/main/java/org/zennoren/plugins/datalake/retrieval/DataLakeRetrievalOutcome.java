package org.zennoren.plugins.datalake.retrieval;

import java.util.concurrent.atomic.AtomicLong;

import org.graylog2.indexer.messages.IndexingResults;

/**
 * Counts what a retrieval has indexed so far. Bulk requests of a parallel retrieval update it from
 * several threads at once.
 */
public class DataLakeRetrievalOutcome {
    private final AtomicLong recordCount = new AtomicLong();
    private final AtomicLong indexFailures = new AtomicLong();

    /**
     * Adds the documents of one bulk request, written or failed.
     */
    public void update(IndexingResults results) {
        recordCount.addAndGet(results.successes().size() + results.errors().size());
        indexFailures.addAndGet(results.errors().size());
    }

    /**
     * Every record sent to the index, failed ones included.
     */
    public AtomicLong recordCount() {
        return recordCount;
    }

    public AtomicLong indexFailures() {
        return indexFailures;
    }

    /**
     * The records that were indexed.
     */
    public long retrievedDocuments() {
        return recordCount.get() - indexFailures.get();
    }
}
