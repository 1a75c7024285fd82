package org.zennoren.plugins.datalake.retrieval;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.graylog2.indexer.messages.IndexingResults;
import org.graylog2.indexer.messages.IndexingSuccess;

/**
 * The outcome of an ad hoc retrieval, which also hands the indexed messages back to the caller.
 */
public class AdHocDataLakeRetrievalOutcome extends DataLakeRetrievalOutcome {
    private final List<IndexingSuccess> successfullyRetrieved = new CopyOnWriteArrayList<>();

    @Override
    public void update(IndexingResults results) {
        super.update(results);
        successfullyRetrieved.addAll(results.successes());
    }

    public List<IndexingSuccess> successfullyRetrieved() {
        return List.copyOf(successfullyRetrieved);
    }
}
