/*
 * Runs one archive restore as a scheduler job. execute takes the active Iceberg catalog and the
 * trigger's Data payload, acquires a lock keyed on this class's name, and passes the table,
 * archive id, time range, stream filter and batch size to DataWarehouseRestoreOperation together
 * with the job context for progress. A trigger whose lock attempt throws AlreadyLockedException is
 * retried after five seconds. Config and Data are the JSON-mapped definition config and trigger
 * payload, both tagged with TYPE_NAME. No catalog or a bad argument ends as ERROR, cancellation as
 * CANCELLED, I/O or state errors throw JobExecutionException, and otherwise the trigger finishes
 * without a next time.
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
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.apache.iceberg.catalog.TableIdentifier;
import org.zennoren.plugins.datawarehouse.DataWarehouseRuntimeService;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergCatalog;
import org.zennoren.plugins.datawarehouse.iceberg.TableIdentifierConverter;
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

public class DataWarehouseRestoreJob implements Job {

    private static final Logger LOG = LoggerFactory.getLogger(DataWarehouseRestoreJob.class);
    /**
     * Type tag written into both Config and Data JSON; JSON stored under another name would no
     * longer map to these classes.
     */
    public static final String TYPE_NAME = "data-warehouse-restore-v1";
    private static final Duration RETRY_INTERVAL = Duration.ofSeconds(5);
    /**
     * Built-in definition with a fixed id whose Config carries nothing but the type.
     */
    public static final JobDefinitionDto DEFINITION_INSTANCE = JobDefinitionDto.builder()
            .id("649c322ad15aee98093084ef")
            .title("Data Warehouse Restore Job")
            .description("Built-in job definition for data warehouse restores.")
            .config(Config.builder().build())
            .build();

    private final DataWarehouseRuntimeService dataWarehouseRuntimeService;
    private final DataWarehouseRestoreOperation restoreOperation;
    private final RefreshingLockService.Factory refreshingLockServiceFactory;

    public interface Factory extends Job.Factory<DataWarehouseRestoreJob> {
        @Override
        DataWarehouseRestoreJob create(JobDefinitionDto jobDefinition);
    }

    /**
     * jobDefinition is required by Factory.create but is not kept, so the job holds only injected
     * services.
     */
    @Inject
    public DataWarehouseRestoreJob(@Assisted JobDefinitionDto jobDefinition,
                                   DataWarehouseRuntimeService dataWarehouseRuntimeService,
                                   DataWarehouseRestoreOperation restoreOperation,
                                   RefreshingLockService.Factory refreshingLockServiceFactory) {
        this.dataWarehouseRuntimeService = dataWarehouseRuntimeService;
        this.restoreOperation = restoreOperation;
        this.refreshingLockServiceFactory = refreshingLockServiceFactory;
    }

    @Override
    public JobTriggerUpdate execute(JobExecutionContext jobCtx) throws JobExecutionException {
        final JobTriggerDto trigger = jobCtx.trigger();

        final Optional<IcebergCatalog> optionalActiveCatalog = dataWarehouseRuntimeService.activeCatalog();

        // Without an active catalog there is nothing to read, so the trigger ends as ERROR with no
        // next run, and no lock is taken.
        if (optionalActiveCatalog.isEmpty()) {
            LOG.warn("No active catalog - not executing restore operation.");
            return JobTriggerUpdate.withStatusAndNoNextTime(JobTriggerStatus.ERROR);
        }
        final IcebergCatalog catalog = optionalActiveCatalog.get();

        // The cast expects the trigger data to have been read as Data, which its TYPE_NAME tag
        // arranges; a trigger without data fails with an error update.
        final Data data = trigger.data().map(d -> (Data) d)
                .orElseThrow(() -> new JobExecutionException("No trigger data present", trigger, JobTriggerUpdate.withError(trigger)));

        // The lock service is closed when this block exits on any path, including the returns
        // inside it.
        try (RefreshingLockService lockService = refreshingLockServiceFactory.create()) {
            // Every restore trigger uses this same resource name, and the trigger id is passed
            // along when the lock is acquired.
            final String resource = DataWarehouseRestoreJob.class.getCanonicalName();

            try {
                lockService.acquireAndKeepLock(resource, trigger.id());

                LOG.info("Starting restore of archive <{}/{}> from {} to {} with batch size {}",
                        data.archiveName(),
                        data.archiveId(),
                        data.timestampFrom().atZone(ZoneOffset.UTC),
                        data.timestampTo().atZone(ZoneOffset.UTC),
                        data.batchSize());

                // Progress reports go straight to jobCtx.updateProgress, and jobCtx itself is
                // passed as well.
                final var result = restoreOperation.restoreArchive(
                        catalog,
                        data.tableIdentifier(),
                        data.archiveId(),
                        data.timestampFrom(),
                        data.timestampTo(),
                        data.streamFilter(),
                        data.batchSize(),
                        jobCtx::updateProgress,
                        jobCtx);

                // Cancellation is checked only after restoreArchive returns; a cancelled run
                // reports CANCELLED and skips the summary log.
                if (jobCtx.isCancelled()) {
                    LOG.info("Restore of archive {}/{} cancelled.", data.archiveName(), data.archiveId());
                    return JobTriggerUpdate.withStatusAndNoNextTime(JobTriggerStatus.CANCELLED);
                }

                LOG.info("Finished restore of archive <{}/{}> in {} - status={} restored-docs={} filtered-docs={} index-failures={}",
                        data.archiveName(),
                        data.archiveId(),
                        DurationFormatUtils.formatDurationHMS(result.duration().toMillis()),
                        result.status(),
                        result.restoredDocuments(),
                        result.filteredDocuments(),
                        result.indexFailures());
            } catch (AlreadyLockedException e) {
                LOG.debug("Resource <{}> already locked, retrying in {} ms", resource, RETRY_INTERVAL.toMillis());
                // Instead of failing, the trigger is rescheduled 5000 ms later through the
                // context's update helper.
                return jobCtx.jobTriggerUpdates().retryIn(RETRY_INTERVAL.toMillis(), TimeUnit.MILLISECONDS);
            } catch (IOException | IllegalStateException e) {
                throw new JobExecutionException("Archive restore failed", trigger, JobTriggerUpdate.withError(trigger), e);
            } catch (IllegalArgumentException e) {
                LOG.warn("Archive restore failed: {}", e.getMessage());
                return JobTriggerUpdate.withStatusAndNoNextTime(JobTriggerStatus.ERROR);
            }
        }

        // Reached after restoreArchive returns without cancellation; result.status() is only
        // logged, so the trigger ends without a next time whatever that status is.
        return JobTriggerUpdate.withoutNextTime();
    }

    @JsonTypeName(DataWarehouseRestoreJob.TYPE_NAME)
    @JsonDeserialize(builder = Config.Builder.class)
    @AutoValue
    public abstract static class Config implements JobDefinitionConfig {
        public static Config.Builder builder() {
            return Config.Builder.create();
        }

        @AutoValue.Builder
        public abstract static class Builder implements JobDefinitionConfig.Builder<Builder> {
            /**
             * Jackson starts reading a Config from this builder, and the type is preset so the
             * JSON need not carry it.
             */
            @JsonCreator
            public static Builder create() {
                return new AutoValue_DataWarehouseRestoreJob_Config.Builder()
                        .type(TYPE_NAME);
            }

            abstract Config autoBuild();

            /**
             * Sets the type again before validation, so the built Config always has TYPE_NAME even
             * if the builder's type was changed.
             */
            public Config build() {
                type(TYPE_NAME);
                return autoBuild();
            }
        }
    }

    @JsonTypeName(DataWarehouseRestoreJob.TYPE_NAME)
    @JsonDeserialize(builder = Data.Builder.class)
    @JsonIgnoreProperties(ignoreUnknown = true)
    @AutoValue
    public abstract static class Data implements JobTriggerData {
        /**
         * Shared by the accessors and the builder setters, so written and read JSON use the same
         * keys.
         */
        private static final String FIELD_TABLE_IDENTIFIER = "table_identifier";
        private static final String FIELD_ARCHIVE_ID = "archive_id";
        private static final String FIELD_ARCHIVE_NAME = "archive_name";
        private static final String FIELD_TIMESTAMP_FROM = "timestamp_from";
        private static final String FIELD_TIMESTAMP_TO = "timestamp_to";
        private static final String FIELD_STREAM_FILTER = "stream_filter";
        private static final String FIELD_BATCH_SIZE = "batch_size";

        @JsonProperty(FIELD_TABLE_IDENTIFIER)
        @JsonSerialize(converter = TableIdentifierConverter.ToString.class)
        public abstract TableIdentifier tableIdentifier();

        @JsonProperty(FIELD_ARCHIVE_ID)
        public abstract String archiveId();

        @JsonProperty(FIELD_ARCHIVE_NAME)
        public abstract String archiveName();

        @JsonProperty(FIELD_TIMESTAMP_FROM)
        public abstract Instant timestampFrom();

        @JsonProperty(FIELD_TIMESTAMP_TO)
        public abstract Instant timestampTo();

        @JsonProperty(FIELD_STREAM_FILTER)
        public abstract Set<String> streamFilter();

        @JsonProperty(FIELD_BATCH_SIZE)
        public abstract int batchSize();

        /**
         * A null argument fails with a NullPointerException in its setter before build runs;
         * batchSize is always given, so build cannot report it as missing.
         */
        public static Data create(TableIdentifier tableIdentifier,
                                  String archiveId,
                                  String archiveName,
                                  Instant timestampFrom,
                                  Instant timestampTo,
                                  Set<String> streamFilter,
                                  int batchSize) {
            return Data.builder()
                    .type(TYPE_NAME)
                    .tableIdentifier(tableIdentifier)
                    .archiveId(archiveId)
                    .archiveName(archiveName)
                    .timestampFrom(timestampFrom)
                    .timestampTo(timestampTo)
                    .streamFilter(streamFilter)
                    .batchSize(batchSize)
                    .build();
        }

        /**
         * Unlike Builder.create, this presets neither type nor stream filter. build still supplies
         * the type, but streamFilter must be set or autoBuild throws IllegalStateException naming
         * it.
         */
        public static Builder builder() {
            return new AutoValue_DataWarehouseRestoreJob_Data.Builder();
        }

        @AutoValue.Builder
        public abstract static class Builder implements JobTriggerData.Builder<Builder> {
            /**
             * Jackson starts from this builder, so a payload without stream_filter gets an empty
             * set and one without type gets TYPE_NAME. A missing batch_size or any other key is
             * still rejected by autoBuild.
             */
            @JsonCreator
            public static Builder create() {
                return new AutoValue_DataWarehouseRestoreJob_Data.Builder()
                        .type(TYPE_NAME)
                        .streamFilter(Set.of());
            }

            @JsonProperty(FIELD_TABLE_IDENTIFIER)
            @JsonDeserialize(converter = TableIdentifierConverter.FromString.class)
            public abstract Builder tableIdentifier(TableIdentifier tableIdentifier);

            @JsonProperty(FIELD_ARCHIVE_ID)
            public abstract Builder archiveId(String archiveId);

            @JsonProperty(FIELD_ARCHIVE_NAME)
            public abstract Builder archiveName(String archiveName);

            @JsonProperty(FIELD_TIMESTAMP_FROM)
            public abstract Builder timestampFrom(Instant timestamp);

            @JsonProperty(FIELD_TIMESTAMP_TO)
            public abstract Builder timestampTo(Instant timestamp);

            @JsonProperty(FIELD_STREAM_FILTER)
            public abstract Builder streamFilter(Set<String> streamFilter);

            @JsonProperty(FIELD_BATCH_SIZE)
            public abstract Builder batchSize(int batchSize);

            abstract Data autoBuild();

            /**
             * Forces the type to TYPE_NAME and then lets autoBuild check that all required values
             * are present.
             */
            public Data build() {
                type(TYPE_NAME);
                return autoBuild();
            }
        }
    }
}
