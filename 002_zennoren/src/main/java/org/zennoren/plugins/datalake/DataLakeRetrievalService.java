/*
 * Declares how data is brought back from Data Lake. A scheduled archive retrieval runs for one
 * stream named by source and title, or for several stream ids with an Iceberg inclusion type. An
 * ad-hoc retrieval receives already-fetched DataLakeMessage objects for a storage type and returns
 * the indexing successes.
 */
package org.zennoren.plugins.datalake;

import java.util.List;
import java.util.Set;

import org.zennoren.plugins.datalake.archive.RetrievalFiltering;
import org.zennoren.plugins.datalake.iceberg.filter.IcebergFilter;
import org.zennoren.plugins.datalake.iceberg.query.request.DataLakeMessage;
import org.zennoren.plugins.datalake.retrieval.DataLakeRetrievalException;
import org.graylog2.indexer.messages.IndexingSuccess;
import org.graylog2.plugin.database.users.User;

public interface DataLakeRetrievalService {

    void scheduleArchiveRetrieval(String sourceName, String streamTitle, String streamId, RetrievalFiltering filtering, User user);

    /**
     * Failures are reported as the checked DataLakeRetrievalException, not through the returned
     * list.
     */
    List<IndexingSuccess> retrievalAdHoc(String sourceName, String streamTitle, String streamId, List<DataLakeMessage> messages, DataLakeStorageType type, User user) throws DataLakeRetrievalException;

    void scheduleArchiveRetrieval(String streamTitle, Set<String> streamIds, RetrievalFiltering filtering, IcebergFilter.InclusionType inclusionType, User user);

    List<IndexingSuccess> retrievalAdHoc(String sourceName, String streamId, IcebergFilter.InclusionType inclusionType, List<DataLakeMessage> messages, DataLakeStorageType type, User user) throws DataLakeRetrievalException;
}
