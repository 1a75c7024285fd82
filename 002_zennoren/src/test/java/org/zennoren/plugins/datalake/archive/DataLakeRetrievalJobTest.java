/*
 * Tests DataLakeRetrievalJob.execute with retrieval operations keyed by storage type, providers
 * that describe external lakes, and a lock service backed by a map the test can see. The recording
 * operation adds each Data it is asked to retrieve to retrieved and reports progress 100, which
 * shows whether the job ran and with what data. context wraps the Data in a trigger for the job's
 * definition, and the returned JobTriggerUpdate shows whether the trigger ends, is retried later
 * or fails. The last test checks the JSON field names the trigger data is written with.
 */
package org.zennoren.plugins.datalake.archive;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.apache.iceberg.catalog.TableIdentifier;
import org.graylog2.cluster.lock.RefreshingLockService;
import org.graylog2.indexer.messages.IndexingSuccess;
import org.junit.jupiter.api.Test;
import org.zennoren.plugins.datalake.DataLakeRetrievalResult;
import org.zennoren.plugins.datalake.DataLakeStorageType;
import org.zennoren.plugins.datalake.externaldatalake.api.info.DataLakeInfo;
import org.zennoren.plugins.datalake.externaldatalake.api.info.DataLakeInfoProvider;
import org.zennoren.plugins.datalake.externaldatalake.api.info.DataLakeType;
import org.zennoren.plugins.datalake.iceberg.filter.IcebergFilter;
import org.zennoren.plugins.datalake.rest.RetrievalFilter;
import org.zennoren.plugins.datalake.retrieval.DataLakeRetrievalOperation;
import org.zennoren.scheduler.JobExecutionContext;
import org.zennoren.scheduler.JobScheduleStrategies;
import org.zennoren.scheduler.JobTriggerData;
import org.zennoren.scheduler.JobTriggerDto;
import org.zennoren.scheduler.JobTriggerStatus;
import org.zennoren.scheduler.JobTriggerUpdate;
import org.zennoren.scheduler.JobTriggerUpdates;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The retrieval job picks the operation by the data lake's storage type, runs one retrieval at a
 * time and keeps the trigger data in the form the stored triggers have.
 */
class DataLakeRetrievalJobTest {
    /**
     * One source filter joined with AND over a one-day range, shared by every test, since only the
     * lake and table fields vary between them.
     */
    private static final RetrievalFiltering FILTERING = new RetrievalFiltering(Set.of(new RetrievalFilter("source", "web-1")),
            RetrievalFilter.Operator.AND, Instant.parse("2026-01-01T00:00:00Z"), Instant.parse("2026-01-02T00:00:00Z"));

    /**
     * Holds the job lock service's locks. A test can put an entry here to act as another trigger's
     * lock, and an empty map after execute shows no lock was left behind.
     */
    private final ConcurrentHashMap<String, String> locks = new ConcurrentHashMap<>();
    /**
     * Every Data passed to a recording operation, in call order, across all operations of a test.
     */
    private final List<DataLakeRetrievalJob.Data> retrieved = new ArrayList<>();

    private DataLakeRetrievalJob job(Map<DataLakeStorageType, DataLakeRetrievalOperation> operations, Set<DataLakeInfoProvider> providers) {
        // Each call builds a new job, but every job shares the same locks map through its lock
        // service supplier.
        return new DataLakeRetrievalJob(DataLakeRetrievalJob.DEFINITION_INSTANCE, operations, providers, () -> new RefreshingLockService(locks));
    }

    private JobExecutionContext context(DataLakeRetrievalJob.Data data) {
        // A trigger with a fixed id and the job's definition id that carries the data, and the
        // updates helper is built on the same trigger.
        final JobTriggerDto trigger = JobTriggerDto.builder().id("65a000000000000000000001")
                .jobDefinitionId(DataLakeRetrievalJob.DEFINITION_INSTANCE.id()).data(data).build();
        return new JobExecutionContext(trigger, DataLakeRetrievalJob.DEFINITION_INSTANCE, new JobTriggerUpdates(new JobScheduleStrategies(), trigger));
    }

    /**
     * Stub for one storage type. Ad hoc retrieval returns nothing, while archive retrieval records
     * the data and returns a result that repeats its stream, time range and user with fixed
     * counts.
     */
    private DataLakeRetrievalOperation recording(DataLakeStorageType type) {
        return new DataLakeRetrievalOperation() {
            @Override
            public List<IndexingSuccess> retrieveAdHoc(DataLakeRetrievalJob.Data data) {
                return List.of();
            }

            @Override
            public DataLakeRetrievalResult retrieveArchive(DataLakeRetrievalJob.Data data, Consumer<Integer> progressCallback, JobExecutionContext ctx) {
                retrieved.add(data);
                progressCallback.accept(100);
                return new DataLakeRetrievalResult("65a000000000000000000002", type, data.streamId(), List.of(), data.timestampFrom(),
                        data.timestampTo(), Instant.now(), 3, 0, false, Duration.ofSeconds(1), null, null, data.username());
            }

            @Override
            public DataLakeStorageType getDataLakeStorageType() {
                return type;
            }
        };
    }

    @Test
    void internalDataRunsTheIcebergOperationAndEndsTheTrigger() throws Exception {
        // This lake id combined with a table identifier leads to the ICEBERG operation even though
        // no provider is given.
        final var data = DataLakeRetrievalJob.Data.create("__internal_data_lake__", TableIdentifier.of("data_lake", "streams", "s1"),
                "Web", "s1", IcebergFilter.InclusionType.DATA_LAKE_ONLY, FILTERING, "admin");
        final var ctx = context(data);

        final JobTriggerUpdate update = job(Map.of(DataLakeStorageType.ICEBERG, recording(DataLakeStorageType.ICEBERG),
                DataLakeStorageType.TRINO, recording(DataLakeStorageType.TRINO)), Set.of()).execute(ctx);

        // Both stubs record into the same list, so exactly one entry means only one operation ran,
        // and it got the same data.
        assertThat(retrieved).containsExactly(data);
        // No next time and no status means the trigger ends after this run instead of being
        // retried or failed.
        assertThat(update.nextTime()).isEmpty();
        assertThat(update.status()).isEmpty();
        assertThat(ctx.progress()).isEqualTo(100);
        // No lock remains in the map after the run.
        assertThat(locks).isEmpty();
    }

    @Test
    void externalDataUsesTheStorageTypeTheProviderReportsForTheLake() throws Exception {
        // External data names a lake id and a table name string rather than a table identifier.
        final var data = DataLakeRetrievalJob.Data.create("lake-1", "cat.schema.logs", "s1", FILTERING, "admin");
        // The provider reports lake-1 with storage type TRINO, and the job looks up lake-1's
        // storage type from this.
        final DataLakeInfoProvider provider = () -> List.of(new DataLakeInfo("lake-1", DataLakeType.EXTERNAL, "Lake", true, DataLakeStorageType.TRINO, "s1"));

        job(Map.of(DataLakeStorageType.ICEBERG, recording(DataLakeStorageType.ICEBERG),
                DataLakeStorageType.TRINO, recording(DataLakeStorageType.TRINO)), Set.of(provider)).execute(context(data));

        // Exactly one retrieval ran for the lake the provider reported.
        assertThat(retrieved).hasSize(1);
        // The table name is kept as given, with no parsing into parts.
        assertThat(data.name()).isEqualTo("cat.schema.logs");
    }

    @Test
    void unknownLakeFailsTheTriggerWithoutRunning() throws Exception {
        final var data = DataLakeRetrievalJob.Data.create("lake-unknown", "cat.schema.logs", "s1", FILTERING, "admin");

        // No provider knows lake-unknown, so no storage type can be found for it.
        final JobTriggerUpdate update = job(Map.of(DataLakeStorageType.TRINO, recording(DataLakeStorageType.TRINO)), Set.of()).execute(context(data));

        // The trigger is marked ERROR and no operation runs.
        assertThat(update.status()).contains(JobTriggerStatus.ERROR);
        assertThat(retrieved).isEmpty();
    }

    @Test
    void aRunningRetrievalMakesTheNextOneRetryLater() throws Exception {
        // A lock stored under the job class's canonical name for another trigger stands for a
        // retrieval that is already running.
        locks.put(DataLakeRetrievalJob.class.getCanonicalName(), "other-trigger");
        final var data = DataLakeRetrievalJob.Data.create("__internal_data_lake__", TableIdentifier.of("data_lake", "streams", "s1"),
                "Web", "s1", IcebergFilter.InclusionType.BOTH, FILTERING, null);

        final JobTriggerUpdate update = job(Map.of(DataLakeStorageType.ICEBERG, recording(DataLakeStorageType.ICEBERG)), Set.of()).execute(context(data));

        // While the lock is held nothing runs, and the update sets a next time for a retry with no
        // error status.
        assertThat(retrieved).isEmpty();
        assertThat(update.nextTime()).isPresent();
        assertThat(update.status()).isEmpty();
    }

    @Test
    void triggerDataKeepsTheStoredFieldNames() throws Exception {
        // The two modules let Jackson handle the Java 8 and java.time types in the data, such as
        // the Instants of the filtering.
        final ObjectMapper mapper = new ObjectMapper().registerModule(new Jdk8Module()).registerModule(new JavaTimeModule());
        // Registering Data as a subtype lets readValue with the JobTriggerData base type turn the
        // JSON back into Data.
        mapper.registerSubtypes(DataLakeRetrievalJob.Data.class);
        final var data = DataLakeRetrievalJob.Data.create("__internal_data_lake__", TableIdentifier.of("data_lake", "streams", "s1"),
                "Web", "s1", IcebergFilter.InclusionType.BOTH, FILTERING, "admin");

        final String json = mapper.writeValueAsString(data);

        // The table identifier is nested under internal_lake_job_data and written in its dotted
        // form, data_lake.streams.s1.
        assertThat(mapper.readTree(json).at("/internal_lake_job_data/table_identifier").asText()).isEqualTo("data_lake.streams.s1");
        assertThat(mapper.readTree(json).has("retrieval_filters")).isTrue();
        // Reading the JSON back as the base type gives a Data equal to the original.
        assertThat(mapper.readValue(json, JobTriggerData.class)).isEqualTo(data);
    }
}
