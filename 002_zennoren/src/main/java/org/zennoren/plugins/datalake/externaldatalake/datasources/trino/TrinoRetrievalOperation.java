/*
 * Adapts the shared external data lake retrieval flow to Trino. The constructor passes the
 * concrete Trino query and schema services up to the base class, together with the other
 * collaborators. The only Trino-specific step is choosing the target stream: it is looked up by a
 * fixed title, whatever data lake id is passed in, so every Trino retrieval lands in the same
 * stream.
 */
package org.zennoren.plugins.datalake.externaldatalake.datasources.trino;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.time.Duration;
import java.util.List;

import org.zennoren.plugins.datalake.DataLakeBackendService;
import org.zennoren.plugins.datalake.DataLakeRetrievalResultService;
import org.zennoren.plugins.datalake.DataLakeStorageType;
import org.zennoren.plugins.datalake.archive.RetrievalIndexService;
import org.zennoren.plugins.datalake.externaldatalake.common.DataRowToIndexableMapperFactory;
import org.zennoren.plugins.datalake.externaldatalake.common.ExternalDataLakeRetrievalOperation;
import org.zennoren.plugins.datalake.externaldatalake.common.sql.ExternalDataLakeSQLBuilder;
import org.zennoren.plugins.datalake.externaldatalake.datasources.trino.config.HardcodedTrinoConstants;
import org.zennoren.plugins.datalake.externaldatalake.datasources.trino.schema.JdbcMetadataTrinoSchemaService;
import org.graylog2.database.NotFoundException;
import org.graylog2.indexer.messages.Messages;
import org.graylog2.plugin.streams.Stream;
import org.graylog2.streams.StreamService;

public class TrinoRetrievalOperation extends ExternalDataLakeRetrievalOperation {

    /**
     * This class keeps its own reference because getStreamId queries streams directly.
     */
    private final StreamService streamService;

    @Inject
    public TrinoRetrievalOperation(SimpleExternalTrinoService sqlQueryService,
                                   JdbcMetadataTrinoSchemaService schemaService,
                                   RetrievalIndexService retrievalIndexService,
                                   DataLakeBackendService backendService,
                                   StreamService streamService,
                                   Messages messages,
                                   ExternalDataLakeSQLBuilder sqlBuilder,
                                   DataRowToIndexableMapperFactory mapperFactory,
                                   @Named("data_lake_preview_query_timeout") Duration defaultQueryTimeout,
                                   DataLakeRetrievalResultService retrievalResultService) {
        // The argument order must match the base constructor. The default timeout comes from the
        // binding named data_lake_preview_query_timeout.
        super(retrievalIndexService, backendService, streamService, messages, sqlQueryService, schemaService, defaultQueryTimeout, sqlBuilder, mapperFactory, retrievalResultService);
        this.streamService = streamService;
    }

    @Override
    protected String getStreamId(String datalakeId) throws NotFoundException {
        // Looks streams up by title, not by id, so several streams can match.
        List<Stream> streams = streamService.loadAllByTitle(HardcodedTrinoConstants.HARDCODED_TRINO_DATA_LAKE_RETRIEVAL_STREAM);
        if (streams.isEmpty()) {
            // With no matching stream, retrieval cannot proceed and the caller gets
            // NotFoundException.
            throw new NotFoundException("Could not find hardcoded Trino stream for retrieval. Please configure one in your local system.");
        }
        // If several streams share the title, the first one in the list returned by loadAllByTitle
        // wins.
        return streams.getFirst().getId();
    }

    @Override
    public DataLakeStorageType getDataLakeStorageType() {
        // This is the key under which TrinoModule registers this operation.
        return DataLakeStorageType.TRINO;
    }
}
