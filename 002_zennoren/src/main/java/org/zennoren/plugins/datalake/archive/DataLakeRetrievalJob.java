package org.zennoren.plugins.datawarehouse.archive;

import autovalue.shaded.org.checkerframework.checker.nullness.qual.Nullable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.auto.value.AutoValue;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.apache.iceberg.catalog.TableIdentifier;
import org.zennoren.plugins.datawarehouse.DataLakeRuntimeService;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergCatalog;
import org.zennoren.plugins.datawarehouse.iceberg.TableIdentifierConverter;
import org.zennoren.plugins.datawarehouse.iceberg.filter.DataLakeFilter;
import org.zennoren.plugins.datawarehouse.iceberg.filter.IcebergFilter;
import org.zennoren.plugins.datawarehouse.iceberg.filter.TimeRangeFilterExpression;
import org.zennoren.plugins.datawarehouse.rest.RetrievalFilter;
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
 * Runs a {@link DataLakeRetrievalOperation retrieval} operation as a background job.
 * <p>
 * It holds a {@link RefreshingLockService resource lock} while the retrieval runs and retries later if the lock
 * is already taken.
 */
public class DataLakeRetrievalJob implements Job {
    private static final Logger LOG = LoggerFactory.getLogger(DataLakeRetrievalJob.class);
    public static final String TYPE_NAME = "data-warehouse-retrieval-v1";

    private static final Duration RETRY_INTERVAL = Duration.ofSeconds(5);

    public static final JobDefinitionDto DEFINITION_INSTANCE = JobDefinitionDto.builder()
            .id("649c322ad15aee98093084ef")
            .title("Data Lake Retrieval Job")
            .description("Built-in job definition for Data Lake retrievals.")
            .config(Config.builder().build())
            .build();

    private final DataLakeRuntimeService dataLakeRuntimeService;
    private final DataLakeRetrievalOperation retrievalOperation;
    private final RefreshingLockService.Factory refreshingLockServiceFactory;

    public interface Factory extends Job.Factory<DataLakeRetrievalJob> {
        @Override
        DataLakeRetrievalJob create(JobDefinitionDto definition);
    }

    @Inject
    public DataLakeRetrievalJob(@Assisted JobDefinitionDto jobDefinition,
                                DataLakeRuntimeService dataLakeRuntimeService,
                                DataLakeRetrievalOperation retrievalOperation,
                                RefreshingLockService.Factory refreshingLockServiceFactory) {
        this.dataLakeRuntimeService = dataLakeRuntimeService;
        this.retrievalOperation = retrievalOperation;
        this.refreshingLockServiceFactory = refreshingLockServiceFactory;
    }

    @Override
    public JobTriggerUpdate execute(JobExecutionContext jobCtx) throws JobExecutionException {
        final JobTriggerDto trigger = jobCtx.trigger();

        final Optional<IcebergCatalog> optionalActiveCatalog = dataLakeRuntimeService.activeCatalog();

        // Without an active catalog the trigger ends in ERROR with no next time, so it is not
        // retried. It stays failed even if a catalog becomes active later.
        if (optionalActiveCatalog.isEmpty()){
            LOG.warn("No active catalog - not executing retrieval operation.");
            return JobTriggerUpdate.withStatusAndNoNextTime(JobTriggerStatus.ERROR);
        }

        IcebergCatalog catalog = optionalActiveCatalog.get();

        // Trigger data must be present and must be a Data instance. Absent data fails the trigger
        // with an error update.
        final Data data = trigger.data()
                .map(d -> (Data) d)
                .orElseThrow(() -> new JobExecutionException("No trigger data present", trigger, JobTriggerUpdate.withError(trigger)));

        // Closing the lock service at the end of the try releases the lock on every exit path:
        // success, cancel, retry or exception.
        try (final RefreshingLockService lockService = refreshingLockServiceFactory.create()) {
            // The lock key is the class name, not the archive or trigger. So at most one retrieval
            // holds it at a time, and any other trigger waits for a retry. The trigger id is
            // passed alongside the key.
            final String resource = DataLakeRetrievalJob.class.getCanonicalName();
            try {
                lockService.acquireAndKeepLock(resource, trigger.id());

                final DataLakeRetrievalOperation.Result result = retrievalOperation.retrieveArchive(
                        catalog,
                        data.archiveName(),
                        data.tableIdentifier(),
                        data.streamId(),
                        getDataLakeFilter(data),
                        jobCtx::updateProgress,
                        jobCtx);

                // Cancellation is checked only after retrieveArchive returns. Whatever result it
                // produced is dropped, and the trigger ends as CANCELLED.
                if(jobCtx.isCancelled()){
                    LOG.info("Data Lake retrieval for stream {}/{} cancelled.", data.archiveName(), data.streamId());
                    return JobTriggerUpdate.withStatusAndNoNextTime(JobTriggerStatus.CANCELLED);
                }

                LOG.info("Finished retrieval of archive <{}/{}> in {} - status={} retrieved-docs={} filtered-docs={} index-failures={}",
                        data.archiveName(),
                        data.streamId(),
                        DurationFormatUtils.formatDurationHMS(result.duration().toMillis()),
                        result.status(),
                        result.retrievedDocuments(),
                        result.filteredDocuments(),
                        result.indexFailures());

                // Success ends the trigger with no next run.
                return JobTriggerUpdate.withoutNextTime();

            } catch (AlreadyLockedException e) {
                LOG.debug("Resource <{}> already locked, retrying in {} ms", resource, RETRY_INTERVAL.toMillis());
                return jobCtx.jobTriggerUpdates().retryIn(RETRY_INTERVAL.toMillis(), TimeUnit.MILLISECONDS);
            } catch (IOException | IllegalStateException e) {
                throw new JobExecutionException("Archive retrieval failed", trigger, JobTriggerUpdate.withError(trigger), e);
            } catch (IllegalArgumentException e) {
                LOG.warn("Archive retrieval failed: {}", e.getMessage());
                return JobTriggerUpdate.withStatusAndNoNextTime(JobTriggerStatus.ERROR);
            }
        }
    }

    /**
     * Returns the Data Lake filter stored in the job data, or builds a default one from the time range and
     * inclusion type in the job data if none is stored.
     */
    private DataLakeFilter getDataLakeFilter(Data data) {
        final DataLakeFilter dataLakeFilter;
        if (data.dataLakeFilter() != null) {
            dataLakeFilter = data.dataLakeFilter();
        } else {
            final Instant from = data.timestampFrom();
            final Instant to = data.timestampTo();
            final IcebergFilter.InclusionType inclusionType = data.inclusionType();
            dataLakeFilter = new DataLakeFilter(
                    from,
                    to,
                    inclusionType,
                    new TimeRangeFilterExpression(from, to, inclusionType),
                    Set.of(),
                    RetrievalFilter.Operator.AND
            );
        }
        return dataLakeFilter;
    }

    @JsonTypeName(TYPE_NAME)
    @JsonDeserialize(builder = Config.Builder.class)
    @AutoValue
    public abstract static class Config implements JobDefinitionConfig {
        public static Builder builder() {
            return Builder.create();
        }

        @AutoValue.Builder
        public abstract static class Builder implements JobDefinitionConfig.Builder<Builder> {
            @JsonCreator
            public static Builder create() {
                return new AutoValue_DataLakeRetrievalJob_Config.Builder().type(TYPE_NAME);
            }

            abstract Config autoBuild();

            /**
             * Resets type to TYPE_NAME just before building, so a type set elsewhere on the
             * builder never survives build().
             */
            public Config build() {
                type(TYPE_NAME);
                return autoBuild();
            }
        }
    }

    @JsonTypeName(TYPE_NAME)
    @JsonDeserialize(builder = Data.Builder.class)
    @JsonIgnoreProperties(ignoreUnknown = true)
    @AutoValue
    public abstract static class Data implements JobTriggerData {

        private static final String FIELD_DATA_WAREHOUSE_FILTER = "data_warehouse_filter";
        private static final String FIELD_TABLE_IDENTIFIER = "table_identifier";
        private static final String FIELD_ARCHIVE_NAME = "archive_name";
        private static final String FIELD_TIMESTAMP_FROM = "timestamp_from";
        private static final String FIELD_TIMESTAMP_TO = "timestamp_to";
        private static final String FIELD_STREAM_ID = "stream_id";

        public static final String INCLUSION_TYPE = "inclusion_type";

        @JsonProperty(FIELD_TABLE_IDENTIFIER)
        @JsonSerialize(converter = TableIdentifierConverter.ToString.class)
        public abstract TableIdentifier tableIdentifier();

        @JsonProperty(FIELD_ARCHIVE_NAME)
        public abstract String archiveName();

        @JsonProperty(FIELD_TIMESTAMP_FROM)
        public abstract Instant timestampFrom();

        @JsonProperty(FIELD_TIMESTAMP_TO)
        public abstract Instant timestampTo();

        @JsonProperty(FIELD_STREAM_ID)
        public abstract String streamId();

        @JsonProperty(INCLUSION_TYPE)
        public abstract IcebergFilter.InclusionType inclusionType();

        @Nullable
        @JsonProperty(FIELD_DATA_WAREHOUSE_FILTER)
        public abstract DataLakeFilter dataLakeFilter();

        /**
         * Derives timestampFrom, timestampTo and inclusionType from the filter so they always
         * agree with it. The filter must therefore be non-null here, or reading its fields throws.
         */
        public static Data create(TableIdentifier tableIdentifier,
                                  String archiveName,
                                  String streamId,
                                  DataLakeFilter dataLakeFilter) {
            return Data.builder()
                    .type(TYPE_NAME)
                    .tableIdentifier(tableIdentifier)
                    .archiveName(archiveName)
                    .streamId(streamId)
                    .dataLakeFilter(dataLakeFilter)
                    .timestampFrom(dataLakeFilter.from())
                    .timestampTo(dataLakeFilter.to())
                    .inclusionType(dataLakeFilter.inclusionType())
                    .build();
        }

        public static Builder builder() {
            return new AutoValue_DataLakeRetrievalJob_Data.Builder();
        }

        @JsonIgnoreProperties(ignoreUnknown = true)
        @AutoValue.Builder
        public abstract static class Builder implements JobTriggerData.Builder<Builder> {
            @JsonCreator
            public static Builder create() {
                return new AutoValue_DataLakeRetrievalJob_Data.Builder().type(TYPE_NAME);
            }

            @JsonProperty(FIELD_TABLE_IDENTIFIER)
            @JsonDeserialize(converter = TableIdentifierConverter.FromString.class)
            public abstract Builder tableIdentifier(TableIdentifier tableIdentifier);

            @JsonProperty(FIELD_ARCHIVE_NAME)
            public abstract Builder archiveName(String archiveName);

            @JsonProperty(FIELD_TIMESTAMP_FROM)
            public abstract Builder timestampFrom(Instant timestampFrom);

            @JsonProperty(FIELD_TIMESTAMP_TO)
            public abstract Builder timestampTo(Instant timestampTo);

            @JsonProperty(FIELD_STREAM_ID)
            public abstract Builder streamId(String streamId);

            @JsonProperty(INCLUSION_TYPE)
            public abstract Builder inclusionType(IcebergFilter.InclusionType inclusionType);

            @JsonProperty(FIELD_DATA_WAREHOUSE_FILTER)
            public abstract Builder dataLakeFilter(@Nullable DataLakeFilter dataLakeFilter);

            abstract Data autoBuild();

            /**
             * As in Config, type is forced back to TYPE_NAME before building.
             */
            public Data build() {
                type(TYPE_NAME);
                return autoBuild();
            }
        }
    }
}
