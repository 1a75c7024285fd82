/*
 * Runs a data-lake retrieval as a scheduler job. execute reads the trigger's Data and picks a
 * DataLakeRetrievalOperation from the injected map by storage type: Iceberg when internal job data
 * is present, otherwise the type the info providers report for dataLakeId. It then runs that
 * operation while holding a lock whose resource name is the same for every trigger of this job,
 * and reschedules a trigger that finds the lock held after RETRY_INTERVAL. Config and Data are the
 * JSON-bound definition config and trigger payload, both tagged with TYPE_NAME, and their builders
 * set that type again in build().
 */
package org.zennoren.plugins.datalake.archive;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.auto.value.AutoValue;
import com.google.inject.assistedinject.Assisted;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.apache.iceberg.catalog.TableIdentifier;
import org.zennoren.plugins.datalake.DataLakeRetrievalResult;
import org.zennoren.plugins.datalake.DataLakeStorageType;
import org.zennoren.plugins.datalake.externaldatalake.api.info.DataLakeInfo;
import org.zennoren.plugins.datalake.externaldatalake.api.info.DataLakeInfoProvider;
import org.zennoren.plugins.datalake.iceberg.TableIdentifierConverter;
import org.zennoren.plugins.datalake.iceberg.filter.IcebergFilter;
import org.zennoren.plugins.datalake.rest.RetrievalFilter;
import org.zennoren.plugins.datalake.retrieval.DataLakeRetrievalOperation;
import org.zennoren.scheduler.Job;
import org.zennoren.scheduler.JobDefinitionConfig;
import org.zennoren.scheduler.JobDefinitionDto;
import org.zennoren.scheduler.JobExecutionContext;
import org.zennoren.scheduler.JobExecutionException;
import org.zennoren.scheduler.JobTriggerData;
import org.zennoren.scheduler.JobTriggerDto;
import org.zennoren.scheduler.JobTriggerStatus;
import org.zennoren.scheduler.JobTriggerUpdate;
import org.graylog2.cluster.lock.AlreadyLockedException;
import org.graylog2.cluster.lock.RefreshingLockService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a {@link DataLakeRetrievalOperation retrieval} operation as a background job. The operation is chosen
 * by the storage type of the data lake the trigger names: Iceberg for the internal data lake, the
 * external lake's own type otherwise.
 * <p>
 * It holds a {@link RefreshingLockService resource lock} while the retrieval runs and retries later if the lock
 * is already taken.
 */
public class DataLakeRetrievalJob implements Job {
    private static final Logger LOG = LoggerFactory.getLogger(DataLakeRetrievalJob.class);
    public static final String TYPE_NAME = "data-lake-retrieval-v1";

    /**
     * Delay before a trigger that found the lock held runs again; 5 s becomes 5000 ms in retryIn.
     */
    private static final Duration RETRY_INTERVAL = Duration.ofSeconds(5);

    /**
     * Built-in definition with a fixed id; its Config comes from builder().build(), so its type is
     * TYPE_NAME.
     */
    public static final JobDefinitionDto DEFINITION_INSTANCE = JobDefinitionDto.builder()
            .id("649c322ad15aee98093084ef")
            .title("Data Lake Retrieval Job")
            .description("Built-in job definition for Data Lake retrievals.")
            .config(Config.builder().build())
            .build();

    /**
     * Keyed by storage type. A type with no entry makes get return null, which Optional.map turns
     * into empty, and the trigger then ends in ERROR.
     */
    private final Map<DataLakeStorageType, DataLakeRetrievalOperation> retrievalOperations;
    /**
     * Consulted on every execute for an external lake; see storageType.
     */
    private final Set<DataLakeInfoProvider> dataLakeInfoProviders;
    private final RefreshingLockService.Factory refreshingLockServiceFactory;

    /**
     * Assisted-inject factory: the caller supplies the definition and the injector supplies the
     * other constructor arguments.
     */
    public interface Factory extends Job.Factory<DataLakeRetrievalJob> {
        @Override
        DataLakeRetrievalJob create(JobDefinitionDto definition);
    }

    /**
     * The assisted definition is accepted but not stored; only the injected collaborators are
     * kept.
     */
    @Inject
    public DataLakeRetrievalJob(@Assisted JobDefinitionDto jobDefinition,
                                Map<DataLakeStorageType, DataLakeRetrievalOperation> retrievalOperations,
                                Set<DataLakeInfoProvider> dataLakeInfoProviders,
                                RefreshingLockService.Factory refreshingLockServiceFactory) {
        this.retrievalOperations = retrievalOperations;
        this.dataLakeInfoProviders = dataLakeInfoProviders;
        this.refreshingLockServiceFactory = refreshingLockServiceFactory;
    }

    @Override
    public JobTriggerUpdate execute(JobExecutionContext jobCtx) throws JobExecutionException {
        final JobTriggerDto trigger = jobCtx.trigger();

        // The cast assumes the payload was built as this job's Data. A missing payload fails the
        // run through the thrown exception, with an error update for the trigger.
        final Data data = trigger.data()
                .map(d -> (Data) d)
                .orElseThrow(() -> new JobExecutionException("No trigger data present", trigger, JobTriggerUpdate.withError(trigger)));

        // Empty when storageType finds no lake, or when the map has no operation for the found
        // type, because map drops a null result from get.
        final Optional<DataLakeRetrievalOperation> retrievalOperation = storageType(data).map(retrievalOperations::get);

        // Without an operation for the data lake the trigger ends in ERROR with no next time, so it is not
        // retried.
        if (retrievalOperation.isEmpty()){
            LOG.warn("No retrieval operation for data lake <{}> - not executing retrieval operation.", data.dataLakeId());
            return JobTriggerUpdate.withStatusAndNoNextTime(JobTriggerStatus.ERROR);
        }

        // try-with-resources closes the lock service on every exit path below, including the retry
        // and error returns.
        try (final RefreshingLockService lockService = refreshingLockServiceFactory.create()) {
            // All triggers of this job share this resource name, so they contend for one lock; the
            // trigger id is passed along with it.
            final String resource = DataLakeRetrievalJob.class.getCanonicalName();
            try {
                // Throws AlreadyLockedException when the resource is held elsewhere, which leads
                // to the retry branch before any retrieval starts.
                lockService.acquireAndKeepLock(resource, trigger.id());

                // Progress is reported back through jobCtx, and jobCtx itself is passed too; its
                // cancelled state is checked here only after retrieveArchive returns.
                final DataLakeRetrievalResult result = retrievalOperation.get().retrieveArchive(data, jobCtx::updateProgress, jobCtx);

                // A run cancelled meanwhile ends CANCELLED with no next time, and its result is
                // not logged.
                if(jobCtx.isCancelled()){
                    LOG.info("Data Lake retrieval for stream {}/{} cancelled.", data.name(), data.streamId());
                    return JobTriggerUpdate.withStatusAndNoNextTime(JobTriggerStatus.CANCELLED);
                }

                // A null duration prints as "-". Otherwise, for example, 3,723,000 ms is formatted
                // as 01:02:03.000.
                LOG.info("Finished retrieval of archive <{}/{}> in {} - status={} retrieved-docs={} index-failures={}",
                        data.name(),
                        data.streamId(),
                        result.duration() == null ? "-" : DurationFormatUtils.formatDurationHMS(result.duration().toMillis()),
                        result.status(),
                        result.retrievedDocuments(),
                        result.indexFailures());

                // A finished run is not rescheduled, whatever result.status() reports.
                return JobTriggerUpdate.withoutNextTime();

            } catch (AlreadyLockedException e) {
                // Lock contention is not treated as a failure: the context's update helper
                // reschedules the trigger 5000 ms later.
                LOG.debug("Resource <{}> already locked, retrying in {} ms", resource, RETRY_INTERVAL.toMillis());
                return jobCtx.jobTriggerUpdates().retryIn(RETRY_INTERVAL.toMillis(), TimeUnit.MILLISECONDS);
            } catch (IllegalArgumentException e) {
                // An IllegalArgumentException from locking or retrieval ends the trigger in ERROR
                // with no next time, without throwing.
                LOG.warn("Archive retrieval failed: {}", e.getMessage());
                return JobTriggerUpdate.withStatusAndNoNextTime(JobTriggerStatus.ERROR);
            } catch (Exception e) {
                // Any other exception is rethrown, wrapping the cause and carrying an error update
                // for the trigger.
                throw new JobExecutionException("Archive retrieval failed", trigger, JobTriggerUpdate.withError(trigger), e);
            }
        }
    }

    /**
     * Internal job data means the Iceberg data lake. For an external lake the providers are asked
     * which storage its id belongs to; an unknown id gives empty.
     */
    private Optional<DataLakeStorageType> storageType(Data data) {
        // Internal job data takes precedence even when dataLakeId is also set.
        if (data.internalLakeJobData().isPresent()) {
            return Optional.of(DataLakeStorageType.ICEBERG);
        }
        // Walks every provider's list on each call, and the first info whose id equals dataLakeId
        // decides. A null dataLakeId never matches, because equals is called on the info id.
        return dataLakeInfoProviders.stream()
                .flatMap(provider -> provider.getDataLakesInfo().stream())
                .filter(info -> info.id().equals(data.dataLakeId()))
                .map(DataLakeInfo::storageType)
                .findFirst();
    }

    /**
     * Definition config with no fields beyond type. Its Builder sets type to TYPE_NAME both in
     * create() and in build(), so every config made through build() carries it.
     */
    @JsonTypeName(TYPE_NAME)
    @JsonDeserialize(builder = Config.Builder.class)
    @AutoValue
    public abstract static class Config implements JobDefinitionConfig {
        public static Builder builder() {
            return Builder.create();
        }

        @AutoValue.Builder
        public abstract static class Builder implements JobDefinitionConfig.Builder<Builder> {
            /**
             * Jackson's entry point when reading a Config; the type is preset here.
             */
            @JsonCreator
            public static Builder create() {
                return new AutoValue_DataLakeRetrievalJob_Config.Builder().type(TYPE_NAME);
            }

            abstract Config autoBuild();

            /**
             * Setting type again here overrides any other value put on the builder before
             * validation.
             */
            public Config build() {
                type(TYPE_NAME);
                return autoBuild();
            }
        }
    }

    /**
     * Where the data comes from in the internal (Iceberg) data lake.
     */
    public record InternalLakeJobData(
            @JsonProperty("table_identifier")
            @JsonSerialize(converter = TableIdentifierConverter.ToString.class)
            @JsonDeserialize(converter = TableIdentifierConverter.FromString.class)
            TableIdentifier tableIdentifier,
            @JsonProperty("archive_name") String archiveName,
            @JsonProperty("inclusion_type") IcebergFilter.InclusionType inclusionType) {
    }

    /**
     * Where the data comes from in an external data lake: its table as "catalog.schema.table".
     */
    public record ExternalLakeJobData(@JsonProperty("table") String table) {
    }

    /**
     * Trigger payload. Each create method fills exactly one of internalLakeJobData and
     * externalLakeJobData, and which one is present steers storageType. Unknown JSON properties
     * are ignored on read.
     */
    @JsonTypeName(TYPE_NAME)
    @JsonDeserialize(builder = Data.Builder.class)
    @JsonIgnoreProperties(ignoreUnknown = true)
    @AutoValue
    public abstract static class Data implements JobTriggerData {

        /**
         * JSON names shared by the accessors and the builder setters, so reading and writing use
         * the same keys.
         */
        private static final String FIELD_INTERNAL_LAKE_JOB_DATA = "internal_lake_job_data";
        private static final String FIELD_EXTERNAL_LAKE_JOB_DATA = "external_lake_job_data";
        private static final String FIELD_RETRIEVAL_FILTERS = "retrieval_filters";
        private static final String FIELD_OPERATOR = "operator";
        private static final String FIELD_TIMESTAMP_FROM = "timestamp_from";
        private static final String FIELD_TIMESTAMP_TO = "timestamp_to";
        private static final String FIELD_DATA_LAKE_ID = "data_lake_id";
        private static final String FIELD_STREAM_ID = "stream_id";
        private static final String FIELD_USERNAME = "username";

        @JsonProperty(FIELD_INTERNAL_LAKE_JOB_DATA)
        public abstract Optional<InternalLakeJobData> internalLakeJobData();

        @JsonProperty(FIELD_EXTERNAL_LAKE_JOB_DATA)
        public abstract Optional<ExternalLakeJobData> externalLakeJobData();

        @JsonProperty(FIELD_RETRIEVAL_FILTERS)
        public abstract Set<RetrievalFilter> retrievalFieldFilters();

        @JsonProperty(FIELD_OPERATOR)
        public abstract RetrievalFilter.Operator operator();

        @JsonProperty(FIELD_TIMESTAMP_FROM)
        public abstract Instant timestampFrom();

        @JsonProperty(FIELD_TIMESTAMP_TO)
        public abstract Instant timestampTo();

        /**
         * May be null; for an external lake a null id finds no storage type, and the trigger ends
         * in ERROR.
         */
        @Nullable
        @JsonProperty(FIELD_DATA_LAKE_ID)
        public abstract String dataLakeId();

        @JsonProperty(FIELD_STREAM_ID)
        public abstract String streamId();

        @Nullable
        @JsonProperty(FIELD_USERNAME)
        public abstract String username();

        /**
         * What is retrieved, for display: the archive name in the internal lake, the table in an
         * external one.
         */
        @JsonIgnore
        public String name() {
            // For example, internal data with archive "a1" gives "a1", external data with table
            // "c.s.t" gives "c.s.t", and with neither set the stream id is returned.
            return internalLakeJobData().map(InternalLakeJobData::archiveName)
                    .or(() -> externalLakeJobData().map(ExternalLakeJobData::table))
                    .orElse(streamId());
        }

        /**
         * Job data for a retrieval from an external data lake table.
         */
        public static Data create(String dataLakeId,
                                  String table,
                                  String streamId,
                                  RetrievalFiltering retrievalFiltering,
                                  @Nullable String username) {
            // Leaves internalLakeJobData unset, which marks the data as external for storageType.
            // The filter set, operator and time range are copied from retrievalFiltering.
            return builder()
                    .externalLakeJobData(new ExternalLakeJobData(table))
                    .dataLakeId(dataLakeId)
                    .streamId(streamId)
                    .retrievalFieldFilters(retrievalFiltering.retrievalFieldFilters())
                    .operator(retrievalFiltering.operator())
                    .timestampFrom(retrievalFiltering.from())
                    .timestampTo(retrievalFiltering.to())
                    .username(username)
                    .build();
        }

        /**
         * Job data for a retrieval from a stream's Iceberg table in the internal data lake.
         */
        public static Data create(String dataLakeId,
                                  TableIdentifier tableIdentifier,
                                  String archiveName,
                                  String streamId,
                                  IcebergFilter.InclusionType inclusionType,
                                  RetrievalFiltering retrievalFiltering,
                                  @Nullable String username) {
            // Sets internalLakeJobData, so storageType resolves to Iceberg whatever dataLakeId
            // holds.
            return builder()
                    .internalLakeJobData(new InternalLakeJobData(tableIdentifier, archiveName, inclusionType))
                    .dataLakeId(dataLakeId)
                    .streamId(streamId)
                    .retrievalFieldFilters(retrievalFiltering.retrievalFieldFilters())
                    .operator(retrievalFiltering.operator())
                    .timestampFrom(retrievalFiltering.from())
                    .timestampTo(retrievalFiltering.to())
                    .username(username)
                    .build();
        }

        /**
         * Unlike Builder.create(), this does not preset type; build() sets it.
         */
        public static Builder builder() {
            return new AutoValue_DataLakeRetrievalJob_Data.Builder();
        }

        @JsonIgnoreProperties(ignoreUnknown = true)
        @AutoValue.Builder
        public abstract static class Builder implements JobTriggerData.Builder<Builder> {
            /**
             * Used by Jackson when reading Data, with type preset.
             */
            @JsonCreator
            public static Builder create() {
                return new AutoValue_DataLakeRetrievalJob_Data.Builder().type(TYPE_NAME);
            }

            @JsonProperty(FIELD_INTERNAL_LAKE_JOB_DATA)
            public abstract Builder internalLakeJobData(@Nullable InternalLakeJobData internalLakeJobData);

            @JsonProperty(FIELD_EXTERNAL_LAKE_JOB_DATA)
            public abstract Builder externalLakeJobData(@Nullable ExternalLakeJobData externalLakeJobData);

            @JsonProperty(FIELD_RETRIEVAL_FILTERS)
            public abstract Builder retrievalFieldFilters(Set<RetrievalFilter> retrievalFieldFilters);

            @JsonProperty(FIELD_OPERATOR)
            public abstract Builder operator(RetrievalFilter.Operator operator);

            @JsonProperty(FIELD_TIMESTAMP_FROM)
            public abstract Builder timestampFrom(Instant timestampFrom);

            @JsonProperty(FIELD_TIMESTAMP_TO)
            public abstract Builder timestampTo(Instant timestampTo);

            @JsonProperty(FIELD_DATA_LAKE_ID)
            public abstract Builder dataLakeId(@Nullable String dataLakeId);

            @JsonProperty(FIELD_STREAM_ID)
            public abstract Builder streamId(String streamId);

            @JsonProperty(FIELD_USERNAME)
            public abstract Builder username(@Nullable String username);

            abstract Data autoBuild();

            /**
             * Forces type to TYPE_NAME before validation, so payloads from builder(), from
             * create() and from JSON all carry the same type.
             */
            public Data build() {
                type(TYPE_NAME);
                return autoBuild();
            }
        }
    }
}
