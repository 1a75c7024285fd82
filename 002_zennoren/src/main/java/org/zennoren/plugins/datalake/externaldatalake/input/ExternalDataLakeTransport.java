/*
 * Polls one table of an external data lake and feeds its rows to the input. Each poll finds the
 * lake's storage type through the data lake info providers and picks the matching external
 * retrieval operation. It then retrieves the rows whose timestamps fall between the stored
 * checkpoint and a fixed end time. Each row is serialized to JSON and handed to the input, whose
 * codec parses it back into fields. The returned checkpoint holds that end time. Before any
 * checkpoint exists, the start is derived from the configured look-back.
 */
package org.zennoren.plugins.datalake.externaldatalake.input;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

import org.graylog2.inputs.persistence.InputStatusService;
import org.graylog2.indexer.messages.Indexable;
import org.graylog2.plugin.Message;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.configuration.fields.ConfigurationField;
import org.graylog2.plugin.configuration.fields.TextField;
import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.plugin.inputs.annotations.ConfigClass;
import org.graylog2.plugin.inputs.annotations.FactoryClass;
import org.graylog2.plugin.inputs.transports.Transport;
import org.graylog2.plugin.journal.RawMessage;
import org.zennoren.enterprise.integrations.common.PollingTransport;
import org.zennoren.plugins.datalake.DataLakeStorageType;
import org.zennoren.plugins.datalake.archive.DataLakeRetrievalJob;
import org.zennoren.plugins.datalake.externaldatalake.api.info.DataLakeInfo;
import org.zennoren.plugins.datalake.externaldatalake.api.info.DataLakeInfoProvider;
import org.zennoren.plugins.datalake.externaldatalake.common.ExternalDataLakeRetrievalOperation;
import org.zennoren.plugins.datalake.rest.RetrievalFilter;
import org.zennoren.plugins.datalake.retrieval.DataLakeRetrievalOperation;

/**
 * Reads new rows of one external data lake table at each poll: the rows between the checkpoint
 * (at first, now minus the look-back) and now, each handed to the input as a JSON document.
 */
public class ExternalDataLakeTransport extends PollingTransport<ExternalDataLakeCheckpoint> {
    /**
     * Configuration keys; they must match the field names declared in Config below, since poll and
     * initialCheckpoint read the values back under these names.
     */
    public static final String CK_DATA_LAKE_ID = "data_lake_id";
    public static final String CK_TABLE = "table";
    public static final String CK_INITIAL_LOOKBACK_MINUTES = "initial_lookback_minutes";

    /**
     * Every provider is searched for the configured lake id to learn its storage type.
     */
    private final Set<DataLakeInfoProvider> dataLakeInfoProviders;
    /**
     * Keyed by storage type; only entries that are external retrieval operations can serve this
     * transport.
     */
    private final Map<DataLakeStorageType, DataLakeRetrievalOperation> retrievalOperations;
    /**
     * Serializes row fields into the JSON bytes that the codec later parses back.
     */
    private final ObjectMapper objectMapper;

    @Inject
    public ExternalDataLakeTransport(@Assisted Configuration configuration,
                                     @Named("ExternalDataLakeTransport Executor") ScheduledExecutorService executor,
                                     InputStatusService inputStatusService,
                                     Set<DataLakeInfoProvider> dataLakeInfoProviders,
                                     Map<DataLakeStorageType, DataLakeRetrievalOperation> retrievalOperations,
                                     ObjectMapper objectMapper) {
        super(configuration, executor, inputStatusService, ExternalDataLakeCheckpoint.class);
        this.dataLakeInfoProviders = dataLakeInfoProviders;
        this.retrievalOperations = retrievalOperations;
        this.objectMapper = objectMapper;
    }

    @Override
    protected ExternalDataLakeCheckpoint initialCheckpoint() {
        // A missing look-back defaults to 60 minutes, and a negative one is clamped to 0 so the
        // first span never starts after now; for example, 15 gives a start of now minus 15
        // minutes.
        final long lookback = Math.max(0, configuration.getInt(CK_INITIAL_LOOKBACK_MINUTES, 60));
        return ExternalDataLakeCheckpoint.readUntil(Instant.now().minus(Duration.ofMinutes(lookback)));
    }

    @Override
    protected ExternalDataLakeCheckpoint poll(MessageInput input, ExternalDataLakeCheckpoint checkpoint) throws Exception {
        final String dataLakeId = configuration.getString(CK_DATA_LAKE_ID);
        final ExternalDataLakeRetrievalOperation operation = operationFor(dataLakeId);
        // The end is taken once and used both as the query's upper bound and as the new
        // checkpoint, so the span read and the span recorded are the same.
        final Instant until = Instant.now();
        // With no field filters and an empty stream id, the request is narrowed only by table and
        // time span; the AND operator has nothing to combine.
        final DataLakeRetrievalJob.Data data = DataLakeRetrievalJob.Data.builder()
                .dataLakeId(dataLakeId)
                .externalLakeJobData(new DataLakeRetrievalJob.ExternalLakeJobData(configuration.getString(CK_TABLE)))
                .retrievalFieldFilters(Set.of())
                .operator(RetrievalFilter.Operator.AND)
                .timestampFrom(checkpoint.readUntil())
                .timestampTo(until)
                .streamId("")
                .build();
        // If retrieval throws, the exception leaves poll before a new checkpoint is returned.
        final List<Indexable> rows = operation.retrieveForInput(data);
        for (Indexable row : rows) {
            // Messages supply their field map directly, while any other indexable is converted to
            // its document map first.
            final Map<String, Object> fields = row instanceof Message message ? message.getFields()
                    : row.toElasticSearchObject(objectMapper, null);
            // Rows are handed over one at a time as UTF-8 JSON; a serialization error stops the
            // loop and the poll, so the remaining rows are not sent.
            input.processRawMessage(new RawMessage(objectMapper.writeValueAsString(fields).getBytes(StandardCharsets.UTF_8)));
        }
        return ExternalDataLakeCheckpoint.readUntil(until);
    }

    /** The external retrieval operation of the data lake's storage type; an unknown lake is refused. */
    ExternalDataLakeRetrievalOperation operationFor(String dataLakeId) {
        // A match from any provider is accepted; if no provider knows the id, an
        // IllegalArgumentException ends the poll.
        final DataLakeStorageType storageType = dataLakeInfoProviders.stream()
                .flatMap(provider -> provider.getDataLakesInfo().stream())
                .filter(info -> info.id().equals(dataLakeId))
                .map(DataLakeInfo::storageType)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown external data lake: " + dataLakeId));
        // A storage type with no registered operation yields null, which fails the instanceof test
        // just as an internal operation does, so both cases reach the exception below.
        if (retrievalOperations.get(storageType) instanceof ExternalDataLakeRetrievalOperation operation) {
            return operation;
        }
        throw new IllegalArgumentException("Data lake " + dataLakeId + " is not an external data lake");
    }

    @FactoryClass
    public interface Factory extends Transport.Factory<ExternalDataLakeTransport> {
        @Override
        ExternalDataLakeTransport create(Configuration configuration);

        @Override
        Config getConfig();
    }

    @ConfigClass
    public static class Config implements Transport.Config {
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            return pollingRequest(
                    new TextField(CK_DATA_LAKE_ID, "Data lake", "", "Id of the external data lake connection.", ConfigurationField.Optional.NOT_OPTIONAL),
                    new TextField(CK_TABLE, "Table", "", "Table to read, as catalog.schema.table.", ConfigurationField.Optional.NOT_OPTIONAL),
                    new TextField(CK_INITIAL_LOOKBACK_MINUTES, "Initial look-back (minutes)", "60", "How far back the first poll reads."));
        }
    }
}
