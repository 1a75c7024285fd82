/*
 * Athena specialization of the shared external data lake retrieval operation. The constructor
 * passes the Athena query service, the cached Athena schema service and the shared SQL builder to
 * the superclass. The class itself adds only the lookup of the target stream id from the data
 * lake's Athena connection and the storage type. AthenaModule registers it under ATHENA in the
 * retrieval operation map.
 */
package org.zennoren.plugins.datalake.externaldatalake.datasources.athena;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.time.Duration;

import org.zennoren.plugins.datalake.DataLakeBackendService;
import org.zennoren.plugins.datalake.DataLakeRetrievalResultService;
import org.zennoren.plugins.datalake.DataLakeStorageType;
import org.zennoren.plugins.datalake.archive.RetrievalIndexService;
import org.zennoren.plugins.datalake.externaldatalake.common.DataRowToIndexableMapperFactory;
import org.zennoren.plugins.datalake.externaldatalake.common.ExternalDataLakeRetrievalOperation;
import org.zennoren.plugins.datalake.externaldatalake.common.sql.ExternalDataLakeSQLBuilder;
import org.zennoren.plugins.datalake.externaldatalake.datasources.athena.credentials.AthenaConnection;
import org.zennoren.plugins.datalake.externaldatalake.datasources.athena.credentials.AthenaConnectionProvider;
import org.zennoren.plugins.datalake.externaldatalake.datasources.athena.schema.CachedAthenaSqlSchemaService;
import org.graylog2.indexer.messages.Messages;
import org.graylog2.streams.StreamService;

public class AthenaRetrievalOperation extends ExternalDataLakeRetrievalOperation {
    private final AthenaConnectionProvider athenaConnectionProvider;

    /**
     * Takes the concrete Athena query and cached schema services instead of the storage-type maps,
     * and hands the "data_lake_preview_query_timeout" duration to the superclass as its default
     * query timeout.
     */
    @Inject
    public AthenaRetrievalOperation(AthenaAwsSdkQueryService sqlQueryService,
                                    CachedAthenaSqlSchemaService schemaService,
                                    RetrievalIndexService retrievalIndexService,
                                    DataLakeBackendService backendService,
                                    StreamService streamService,
                                    Messages messages,
                                    ExternalDataLakeSQLBuilder sqlBuilder,
                                    @Named("data_lake_preview_query_timeout") Duration defaultQueryTimeout,
                                    AthenaConnectionProvider athenaConnectionProvider,
                                    DataRowToIndexableMapperFactory mapperFactory,
                                    DataLakeRetrievalResultService retrievalResultService) {
        super(retrievalIndexService, backendService, streamService, messages,
                sqlQueryService, schemaService, defaultQueryTimeout, sqlBuilder, mapperFactory, retrievalResultService);
        this.athenaConnectionProvider = athenaConnectionProvider;
    }

    /**
     * Opens a connection for the data lake only to read its stream id and closes it again through
     * try-with-resources; any exception from the provider or from closing propagates to the
     * caller.
     */
    @Override
    protected String getStreamId(String datalakeId) throws Exception {
        try (AthenaConnection athenaConnection = athenaConnectionProvider.getForDataLake(datalakeId)) {
            return athenaConnection.streamId();
        }
    }

    /**
     * Must stay ATHENA to match the map key this operation is bound under in AthenaModule.
     */
    @Override
    public DataLakeStorageType getDataLakeStorageType() {
        return DataLakeStorageType.ATHENA;
    }
}
