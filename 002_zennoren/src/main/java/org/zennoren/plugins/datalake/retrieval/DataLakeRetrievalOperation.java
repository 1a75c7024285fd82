package org.zennoren.plugins.datalake.retrieval;

import java.time.Instant;
import java.util.List;
import java.util.function.Consumer;

import org.bson.types.ObjectId;
import org.zennoren.plugins.datalake.DataLakeRetrievalResult;
import org.zennoren.plugins.datalake.DataLakeRetrievalResultService;
import org.zennoren.plugins.datalake.DataLakeStorageType;
import org.zennoren.plugins.datalake.archive.DataLakeRetrievalJob;
import org.zennoren.plugins.datalake.archive.RetrievalIndexService;
import org.zennoren.scheduler.JobExecutionContext;
import org.graylog2.indexer.messages.IndexingRequest;
import org.graylog2.indexer.messages.IndexingResults;
import org.graylog2.indexer.messages.IndexingSuccess;
import org.graylog2.indexer.messages.Messages;

/**
 * Reads the data a retrieval job asks for from one kind of data lake storage and indexes it into
 * a new retrieval index. One implementation is bound per storage type.
 */
public interface DataLakeRetrievalOperation {

    /**
     * Retrieves the matching messages right away and returns the ones that were indexed.
     */
    List<IndexingSuccess> retrieveAdHoc(DataLakeRetrievalJob.Data data);

    /**
     * Retrieves everything the job data selects, reporting progress in percent, and records the
     * result.
     */
    DataLakeRetrievalResult retrieveArchive(DataLakeRetrievalJob.Data data, Consumer<Integer> progressCallback, JobExecutionContext ctx) throws Exception;

    DataLakeStorageType getDataLakeStorageType();

    /**
     * Writes one batch into the retrieval index.
     */
    default IndexingResults bulkIndex(Messages messages, List<IndexingRequest> indexingRequests) {
        return messages.bulkIndexRequests(indexingRequests, false);
    }

    /**
     * The record of a retrieval into the given index, not stored.
     */
    default DataLakeRetrievalResult createDataLakeRetrievalResult(RetrievalIndexService.RetrievalIndexResponse retrievalIndexResponse,
                                                                  Instant from,
                                                                  Instant to,
                                                                  DataLakeRetrievalOutcome outcome,
                                                                  boolean partiallyRetrieved,
                                                                  String username) {
        return new DataLakeRetrievalResult(
                new ObjectId().toHexString(),
                getDataLakeStorageType(),
                retrievalIndexResponse.streamId(),
                List.of(new DataLakeRetrievalResult.RestoreIndex(retrievalIndexResponse.targetIndexName())),
                from,
                to,
                retrievalIndexResponse.retrievedAt(),
                outcome.retrievedDocuments(),
                outcome.indexFailures().get(),
                partiallyRetrieved,
                username);
    }

    /**
     * The record of a retrieval into the given index, stored so it can be listed and its index
     * deleted later.
     */
    default DataLakeRetrievalResult addDataLakeRetrievalResult(DataLakeRetrievalResultService retrievalResultService,
                                                               RetrievalIndexService.RetrievalIndexResponse retrievalIndexResponse,
                                                               Instant from,
                                                               Instant to,
                                                               DataLakeRetrievalOutcome outcome,
                                                               boolean partiallyRetrieved,
                                                               String username) {
        final DataLakeRetrievalResult result = createDataLakeRetrievalResult(retrievalIndexResponse, from, to, outcome, partiallyRetrieved, username);
        retrievalResultService.addRetrievalResult(result);
        return result;
    }
}
