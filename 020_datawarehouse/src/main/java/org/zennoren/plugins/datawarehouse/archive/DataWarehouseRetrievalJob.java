/*
 * Runs a scheduler job that copies a time-bounded slice of one archived stream out of the active
 * Iceberg catalog. execute reads the trigger's Data payload and takes a refreshing cluster lock.
 * It then passes the catalog, table, stream, time-range filter and batch size to
 * DataWarehouseRetrievalOperation, which reports progress through the job context. Each outcome
 * becomes a trigger update: no catalog or a bad argument ends in ERROR, cancellation ends in
 * CANCELLED, and a held lock is retried after five seconds. I/O and state failures are rethrown as
 * JobExecutionException. Config and Data are AutoValue types that Jackson reads and writes through
 * their builders under the same type name.
 */
package org.zennoren.plugins.datawarehouse.archive;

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
import java.time.ZoneOffset;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.apache.iceberg.catalog.TableIdentifier;
import org.zennoren.plugins.datawarehouse.DataWarehouseRuntimeService;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergCatalog;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergFilter;
import org.zennoren.plugins.datawarehouse.iceberg.TableIdentifierConverter;
import org.zennoren.plugins.datawarehouse.iceberg.TimeRangeFilterExpression;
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

public class DataWarehouseRetrievalJob implements Job {
    private static final Logger LOG = LoggerFactory.getLogger(DataWarehouseRetrievalJob.class);

    /**
     * JSON type id for both Config and Data, stamped by each builder's create and build. Triggers
     * serialised under a different name would no longer match these types.
     */
    public static final String TYPE_NAME = "data-warehouse-retrieval-v1";

    /**
     * Delay before a trigger that found the lock already held runs again. It is converted to
     * milliseconds for retryIn.
     */
    private static final Duration RETRY_INTERVAL = Duration.ofSeconds(5);

    /**
     * Built-in definition with a fixed id and an empty Config. Config.build sets its type to
     * TYPE_NAME.
     */
    public static final JobDefinitionDto DEFINITION_INSTANCE = JobDefinitionDto.builder()
            .id("649c322ad15aee98093084ef")
            .title("Data Warehouse Retrieval Job")
            .description("Built-in job definition for data warehouse retrievals.")
            .config(Config.builder().build())
            .build();

    /**
     * Assisted-inject factory: the scheduler supplies the definition, and the remaining
     * constructor arguments are injected.
     */
    public interface Factory extends Job.Factory<DataWarehouseRetrievalJob> {
        @Override
        DataWarehouseRetrievalJob create(JobDefinitionDto jobDefinition);
    }

    private final DataWarehouseRuntimeService dataWarehouseRuntimeService;
    private final DataWarehouseRetrievalOperation retrievalOperation;
    private final RefreshingLockService.Factory refreshingLockServiceFactory;

    /**
     * The assisted definition is not kept, because all behaviour comes from the trigger data and
     * the three injected services.
     */
    @Inject
    public DataWarehouseRetrievalJob(
            @Assisted JobDefinitionDto ignored,
            DataWarehouseRuntimeService dataWarehouseRuntimeService,
            DataWarehouseRetrievalOperation retrievalOperation,
            RefreshingLockService.Factory refreshingLockServiceFactory
    ) {
        this.dataWarehouseRuntimeService = dataWarehouseRuntimeService;
        this.retrievalOperation = retrievalOperation;
        this.refreshingLockServiceFactory = refreshingLockServiceFactory;
    }

    @Override
    public JobTriggerUpdate execute(JobExecutionContext jobCtx) throws JobExecutionException {
        final JobTriggerDto trigger = jobCtx.trigger();

        // Checked before the trigger data is read. Without a catalog the trigger ends in ERROR
        // with no next time instead of being retried.
        final Optional<IcebergCatalog> optionalActiveCatalog = dataWarehouseRuntimeService.activeCatalog();

        if (optionalActiveCatalog.isEmpty()) {
            LOG.warn("No active catalog - not executing retrieval operation.");
            return JobTriggerUpdate
                    .withStatusAndNoNextTime(JobTriggerStatus.ERROR);
        }

        final IcebergCatalog catalog = optionalActiveCatalog.get();
        // Trigger data of another JobTriggerData type fails the cast with ClassCastException.
        // Absent data is reported as a JobExecutionException carrying an error update for this
        // trigger.
        final Data data = trigger.data()
                .map(Data.class::cast)
                .orElseThrow(() -> new JobExecutionException("No trigger data present", trigger, JobTriggerUpdate.withError(trigger)));

        // try-with-resources closes the lock service on every exit path, including the retry
        // return, the ERROR returns and the rethrown failure.
        try (final RefreshingLockService lockService = refreshingLockServiceFactory.create()) {
            // Every trigger of this job asks for the same resource name. A trigger that finds it
            // held goes to the AlreadyLockedException branch and is retried, rather than running
            // alongside the holder.
            final var resource = DataWarehouseRetrievalJob.class.getCanonicalName();
            try {
                // The trigger id is passed with the resource. This call is where
                // AlreadyLockedException can arise, before any retrieval work starts.
                lockService.acquireAndKeepLock(resource, trigger.id());

                LOG.info("Starting retrieval of archive <{}/{}> from {} to {} with batch size {}",
                        data.archiveName(), data.streamId(),
                        data.timestampFrom().atZone(ZoneOffset.UTC),
                        data.timestampTo().atZone(ZoneOffset.UTC),
                        data.batchSize()
                );

                // The range bounds and inclusion type are wrapped into one
                // TimeRangeFilterExpression. jobCtx is passed both as the progress sink and as the
                // context itself.
                final var result = retrievalOperation.retrieveArchive(
                        catalog,
                        data.archiveName(),
                        data.tableIdentifier(),
                        data.streamId(),
                        new TimeRangeFilterExpression(
                                data.timestampFrom(),
                                data.timestampTo(),
                                data.inclusionType()
                        ),
                        data.batchSize(),
                        jobCtx::updateProgress,
                        jobCtx
                );

                // Cancellation is checked only after retrieveArchive returns. A cancelled run's
                // result is discarded, and CANCELLED is reported instead of the summary.
                if (jobCtx.isCancelled()) {
                    LOG.info("Data warehouse retrieval for stream {}/{} cancelled.", data.archiveName(), data.streamId());
                    return JobTriggerUpdate.withStatusAndNoNextTime(JobTriggerStatus.CANCELLED);
                }

                // formatDurationHMS renders milliseconds as HH:mm:ss.SSS. For example, 83500 ms
                // becomes 00:01:23.500.
                LOG.info("Finished retrieval of archive <{}/{}> in {} - status={} retrieved-docs={} filtered-docs={} index-failures={}",
                        data.archiveName(),
                        data.streamId(),
                        DurationFormatUtils.formatDurationHMS(result.duration().toMillis()),
                        result.status(),
                        result.retrievedDocuments(),
                        result.filteredDocuments(),
                        result.indexFailures()
                );
                // TODO is there a way to bubble up the result to the context so that we could make individual results scrapeable via API?
                return JobTriggerUpdate.withoutNextTime();
            } catch (AlreadyLockedException e) {
                // Logged at debug level because contention is expected while another trigger holds
                // the lock.
                LOG.debug("Resource <{}> already locked, retrying in {} ms", resource, RETRY_INTERVAL.toMillis());
                // Builds the update through the context's jobTriggerUpdates, so this same trigger
                // runs again after 5000 ms.
                return jobCtx.jobTriggerUpdates().retryIn(RETRY_INTERVAL.toMillis(), TimeUnit.MILLISECONDS);
            } catch (IOException | IllegalStateException e) {
                // I/O and illegal-state errors fail this run. The exception is wrapped with an
                // error update for the trigger and keeps the original cause.
                throw new JobExecutionException("Archive retrieval failed", trigger, JobTriggerUpdate.withError(trigger), e);
            } catch (IllegalArgumentException e) {
                // terminate here because this operation will never succeed
                LOG.warn("Archive retrieval failed: {}", e.getMessage());
                // Unlike the branch above, nothing propagates to the scheduler; the trigger is
                // just marked ERROR with no next time.
                return JobTriggerUpdate.withStatusAndNoNextTime(JobTriggerStatus.ERROR);
            }
        }
    }

    /**
     * Definition config with no fields of its own. Jackson resolves it by TYPE_NAME and builds it
     * through Builder.
     */
    @JsonTypeName(TYPE_NAME)
    @JsonDeserialize(builder = Config.Builder.class)
    @AutoValue
    public static abstract class Config implements JobDefinitionConfig {
        public static Builder builder() {
            return Builder.create();
        }

        @AutoValue.Builder
        public static abstract class Builder implements JobDefinitionConfig.Builder<Builder> {
            /**
             * Entry point Jackson uses for deserialisation; the type is preset before any JSON
             * properties are applied.
             */
            @JsonCreator
            public static Builder create() {
                return new AutoValue_DataWarehouseRetrievalJob_Config.Builder()
                        .type(TYPE_NAME);
            }

            abstract Config autoBuild();

            /**
             * Resets type just before building, so a built Config carries TYPE_NAME even if a
             * caller set another value.
             */
            public Config build() {
                this.type(TYPE_NAME);
                return autoBuild();
            }
        }
    }

    /**
     * Retrieval parameters stored on the trigger. Unknown JSON properties are ignored on both the
     * class and its builder, so extra fields in stored data do not break reading.
     */
    @JsonTypeName(TYPE_NAME)
    @JsonDeserialize(builder = Data.Builder.class)
    @JsonIgnoreProperties(ignoreUnknown = true)
    @AutoValue
    public static abstract class Data implements JobTriggerData {
        /**
         * Each field name is shared by a getter and its builder setter, which keeps serialisation
         * and deserialisation symmetric.
         */
        private static final String FIELD_TABLE_IDENTIFIER = "table_identifier";
        private static final String FIELD_ARCHIVE_NAME = "archive_name";
        private static final String FIELD_TIMESTAMP_FROM = "timestamp_from";
        private static final String FIELD_TIMESTAMP_TO = "timestamp_to";
        private static final String FIELD_BATCH_SIZE = "batch_size";
        private static final String FIELD_STREAM_ID = "stream_id";
        public static final String INCLUSION_TYPE = "inclusion_type";

        /**
         * Written as a string by TableIdentifierConverter.ToString. The builder setter reads it
         * back with the matching FromString converter.
         */
        @JsonProperty(FIELD_TABLE_IDENTIFIER)
        @JsonSerialize(converter = TableIdentifierConverter.ToString.class)
        public abstract TableIdentifier tableIdentifier();

        @JsonProperty(FIELD_ARCHIVE_NAME)
        public abstract String archiveName();

        @JsonProperty(FIELD_TIMESTAMP_FROM)
        public abstract Instant timestampFrom();

        @JsonProperty(FIELD_TIMESTAMP_TO)
        public abstract Instant timestampTo();

        /**
         * Retrieval batch size.
         */
        @JsonProperty(FIELD_BATCH_SIZE)
        public abstract int batchSize();

        @JsonProperty(FIELD_STREAM_ID)
        public abstract String streamId();

        @JsonProperty(INCLUSION_TYPE)
        public abstract IcebergFilter.InclusionType inclusionType();

        /**
         * Goes through Builder.create, so the type is preset. AutoValue's build throws
         * IllegalStateException if any of these properties, including the primitive batchSize, was
         * never set.
         */
        public static Data create(
                TableIdentifier tableIdentifier,
                String archiveName,
                Instant timestampFrom,
                Instant timestampTo,
                int batchSize,
                String streamId,
                IcebergFilter.InclusionType inclusionType
        ) {
            return Builder.create()
                    .tableIdentifier(tableIdentifier)
                    .archiveName(archiveName)
                    .timestampFrom(timestampFrom)
                    .timestampTo(timestampTo)
                    .batchSize(batchSize)
                    .streamId(streamId)
                    .inclusionType(inclusionType)
                    .build();
        }

        /**
         * Unlike Builder.create, this leaves type unset. Data.Builder.build still stamps TYPE_NAME
         * before building.
         */
        public static Builder builder() {
            return new AutoValue_DataWarehouseRetrievalJob_Data.Builder();
        }

        @JsonIgnoreProperties(ignoreUnknown = true)
        @AutoValue.Builder
        public abstract static class Builder implements JobTriggerData.Builder<Builder> {

            /**
             * Jackson's creator for Data: type is preset, then each JSON field maps onto the
             * annotated setter with the same name.
             */
            @JsonCreator
            public static DataWarehouseRetrievalJob.Data.Builder create() {
                return new AutoValue_DataWarehouseRetrievalJob_Data.Builder()
                        .type(TYPE_NAME);
            }

            /**
             * Converts the stored string back into an Iceberg TableIdentifier during
             * deserialisation.
             */
            @JsonProperty(FIELD_TABLE_IDENTIFIER)
            @JsonDeserialize(converter = TableIdentifierConverter.FromString.class)
            public abstract Builder tableIdentifier(TableIdentifier s);

            @JsonProperty(FIELD_ARCHIVE_NAME)
            public abstract Builder archiveName(String s);

            @JsonProperty(FIELD_TIMESTAMP_FROM)
            public abstract Builder timestampFrom(Instant t);

            @JsonProperty(FIELD_TIMESTAMP_TO)
            public abstract Builder timestampTo(Instant t);

            @JsonProperty(FIELD_BATCH_SIZE)
            public abstract Builder batchSize(int b);

            @JsonProperty(FIELD_STREAM_ID)
            public abstract Builder streamId(String s);

            @JsonProperty(INCLUSION_TYPE)
            public abstract Builder inclusionType(IcebergFilter.InclusionType type);

            abstract Data autoBuild();

            /**
             * Forces the type to TYPE_NAME on every build, whatever the builder or the JSON held.
             */
            public Data build() {
                type(TYPE_NAME);
                return autoBuild();
            }
        }
    }
}
