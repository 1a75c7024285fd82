/*
 * Runs scheduled or manual Iceberg maintenance, either data file compaction, snapshot expiration
 * or both, over the archive tables listed in the Data Lake catalog. execute reads the trigger's
 * Data, gives up early when no active catalog or backend exists, then walks the affected catalog
 * entries (one stream or all). For each table it takes a per-table cluster lock and hands the work
 * to DataLakeOptimizeOperation, with trigger overrides taking precedence over configured defaults.
 * Scheduled runs keep their schedule or retry in five minutes; manual runs end as COMPLETE, ERROR
 * or CANCELLED, or throw. Config and Data are the JSON-mapped AutoValue types for the job
 * definition and the trigger payload.
 */
package org.zennoren.plugins.datalake.archive;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import com.google.common.collect.Iterables;
import com.google.inject.assistedinject.Assisted;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.iceberg.exceptions.NoSuchTableException;
import org.zennoren.plugins.datalake.CatalogEntry;
import org.zennoren.plugins.datalake.DataLakeBackendService;
import org.zennoren.plugins.datalake.DataLakeCatalogService;
import org.zennoren.plugins.datalake.DataLakeConfig;
import org.zennoren.plugins.datalake.DataLakeNotificationService;
import org.zennoren.plugins.datalake.DataLakeRuntimeService;
import org.zennoren.plugins.datalake.iceberg.DataLakeIcebergConfiguration;
import org.zennoren.plugins.datalake.iceberg.actions.IcebergActionCancelledException;
import org.zennoren.scheduler.Job;
import org.zennoren.scheduler.JobDefinitionConfig;
import org.zennoren.scheduler.JobDefinitionDto;
import org.zennoren.scheduler.JobExecutionContext;
import org.zennoren.scheduler.JobExecutionException;
import org.zennoren.scheduler.JobTriggerData;
import org.zennoren.scheduler.JobTriggerStatus;
import org.zennoren.scheduler.JobTriggerUpdate;
import org.graylog2.cluster.lock.AlreadyLockedException;
import org.graylog2.cluster.lock.RefreshingLockService;
import org.graylog2.shared.utilities.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataLakeOptimizeJob implements Job {
    private static final Logger LOG = LoggerFactory.getLogger(DataLakeOptimizeJob.class);

    /**
     * Shared JSON type name: both Config and Data builders write it into their type property, so
     * definitions and triggers of this job deserialize to these classes.
     */
    public static final String TYPE_NAME = "data-lake-optimize-v1";

    // Built-in trigger ID for the optimize job.
    public static final String INTERNAL_TRIGGER_ID = "66cf617e78917f2a1d97ee6f";

    /**
     * Fixed built-in definition whose config holds only the type, which Config.Builder.build sets.
     */
    public static final JobDefinitionDto DEFINITION_INSTANCE = JobDefinitionDto.builder()
            .id("66b0af2b3814037463c193fe")
            .title("Data Lake Optimization Job")
            .description("Built-in job definition for Iceberg table optimizations.")
            .config(Config.builder().build())
            .build();

    /**
     * The JSON names, fromString and toString all use the same three strings, so an action
     * round-trips through JSON and plain text unchanged.
     */
    public enum Action {
        @JsonProperty("compact-data-files")
        COMPACT_DATA_FILES,
        @JsonProperty("expire-snapshots")
        EXPIRE_SNAPSHOTS,
        @JsonProperty("all")
        ALL;

        /**
         * Any other string throws IllegalArgumentException; a null string makes the switch throw
         * NullPointerException.
         */
        public static Action fromString(String str) {
            return switch (str) {
                case "compact-data-files" -> COMPACT_DATA_FILES;
                case "expire-snapshots" -> EXPIRE_SNAPSHOTS;
                case "all" -> ALL;
                default -> throw new IllegalArgumentException("Unexpected value: " + str);
            };
        }

        /**
         * Returns true if the current action refers to the provided action or is {@link #ALL}.
         */
        public boolean isThisOrAll(Action action) {
            // Example: ALL.isThisOrAll(EXPIRE_SNAPSHOTS) and
            // EXPIRE_SNAPSHOTS.isThisOrAll(EXPIRE_SNAPSHOTS) are true,
            // COMPACT_DATA_FILES.isThisOrAll(EXPIRE_SNAPSHOTS) is false.
            return this == action || this == ALL;
        }

        @Override
        public String toString() {
            return switch (this) {
                case COMPACT_DATA_FILES -> "compact-data-files";
                case EXPIRE_SNAPSHOTS -> "expire-snapshots";
                case ALL -> "all";
            };
        }
    }

    /**
     * Assisted-injection factory: the scheduler passes the job definition and Guice supplies the
     * remaining constructor arguments.
     */
    public interface Factory extends Job.Factory<DataLakeOptimizeJob> {
        @Override
        DataLakeOptimizeJob create(JobDefinitionDto jobDefinition);
    }

    private final DataLakeBackendService backendService;
    private final DataLakeCatalogService catalogService;
    private final DataLakeRuntimeService runtimeService;
    private final DataLakeNotificationService notificationService;
    private final DataLakeIcebergConfiguration icebergConfiguration;
    private final DataLakeOptimizeOperation optimizeOperation;
    private final RefreshingLockService.Factory lockServiceFactory;

    /**
     * The definition argument is not stored; all per-run settings come from the trigger data read
     * in execute.
     */
    @Inject
    public DataLakeOptimizeJob(@Assisted JobDefinitionDto ignored, DataLakeBackendService backendService, DataLakeCatalogService catalogService, DataLakeRuntimeService runtimeService, DataLakeNotificationService notificationService, DataLakeIcebergConfiguration icebergConfiguration, DataLakeOptimizeOperation optimizeOperation, RefreshingLockService.Factory lockServiceFactory) {
        this.backendService = backendService;
        this.catalogService = catalogService;
        this.runtimeService = runtimeService;
        this.notificationService = notificationService;
        this.icebergConfiguration = icebergConfiguration;
        this.optimizeOperation = optimizeOperation;
        this.lockServiceFactory = lockServiceFactory;
    }

    @Override
    public JobTriggerUpdate execute(final JobExecutionContext ctx) throws JobExecutionException {
        // The trigger data is cast to Data; if it is missing, the IllegalStateException is thrown
        // before the try block, so it skips the warning notification and retry logic below.
        final var data = ctx.trigger().data().map(d -> (Data) d).orElseThrow(() -> new IllegalStateException("Missing job trigger data"));
        final var action = data.action();
        final var isScheduled = data.isScheduled();

        // Without an active catalog a warning notification is raised; scheduled triggers keep
        // their schedule, manual ones finish as COMPLETE with no next time.
        final var optionalCatalog = runtimeService.activeCatalog();
        if (optionalCatalog.isEmpty()) {
            String msg = "No active Data Lake catalog found. Not running optimization.";
            LOG.warn(msg);
            notificationService.optimizationWarning(msg);
            if (isScheduled) {
                return ctx.jobTriggerUpdates().scheduleNextExecution();
            }
            return JobTriggerUpdate.withStatusAndNoNextTime(JobTriggerStatus.COMPLETE);
        }

        final DataLakeConfig dlConfig = backendService.getConfig();
        // A missing backend is only logged, with no notification, but ends the run the same way as
        // a missing catalog.
        if (dlConfig.activeBackend() == null) {
            LOG.warn("No active Data Lake backend configured. Not running optimization.");
            if (isScheduled) {
                return ctx.jobTriggerUpdates().scheduleNextExecution();
            }
            return JobTriggerUpdate.withStatusAndNoNextTime(JobTriggerStatus.COMPLETE);
        }
        var catalog = optionalCatalog.get();

        // Any exception not handled per entry leaves this loop, so the remaining tables are not
        // processed in this run.
        try {
            for (var catalogEntry : getAffectedCatalogEntries(data)) {
                final var tableIdentifier = catalogEntry.icebergTableIdentifier();

                // Exit quickly if the job was cancelled or the server is shutting down.
                if (ctx.isCancelled() || ctx.isShuttingDown()) {
                    return getCancelledJobTriggerUpdate(ctx, isScheduled, action, catalogEntry);
                }

                // Entries without a table identifier are skipped silently; the cancellation check
                // above still runs for them.
                if (tableIdentifier == null) {
                    continue;
                }

                // A fresh lock service per entry is closed when this block exits, so the lock is
                // held only while this one table is processed; an AlreadyLockedException from
                // acquiring it is handled below.
                try (var lockService = lockServiceFactory.create()) {
                    // Prevent multiple scheduled operations for the same table coming from this Job with a cluster lock.
                    // Optimization jobs for other tables are not prevented this way (locks are per table).
                    String lockResource = StringUtils.f("iceberg-optimize:%s", catalogEntry.icebergTableIdentifier());
                    // Each acquisition uses a new random UUID as its owner value.
                    lockService.acquireAndKeepLock(lockResource, UUID.randomUUID().toString());

                    final String streamId = catalogEntry.streamId();
                    LOG.info("Starting optimization action <{}> for stream <{}/{}> (lock-resource={})",
                            action, catalogService.getStreamTitle(streamId), streamId, lockResource);


                    // Tracks whether any branch ran; with the three enum values every action
                    // matches at least one branch.
                    boolean isHandled = false;
                    if (action.isThisOrAll(Action.COMPACT_DATA_FILES)) {
                        isHandled = true;
                        // Progress is reset before each action, so an ALL run reports 0 to 100
                        // once for compaction and again for expiration.
                        ctx.updateProgress(0);
                        final var table = catalog.loadTable(tableIdentifier);
                        // The trigger value wins over the backend config, e.g.
                        // target_file_size_bytes 536870912 is used as is; without it
                        // dlConfig.icebergTargetFileSize() applies.
                        final long targetFileSizeBytes = data.targetFileSizeBytes().orElse(dlConfig.icebergTargetFileSize());
                        optimizeOperation.compactDataFiles(ctx, table, targetFileSizeBytes, dlConfig.optimizeMaxConcurrentFileGroupRewrites());
                    }
                    if (action.isThisOrAll(Action.EXPIRE_SNAPSHOTS)) {
                        isHandled = true;
                        ctx.updateProgress(0);
                        // Each snapshot setting falls back on its own: a trigger with only
                        // retain_last_num_snapshots 3 uses 3 plus the configured age from
                        // icebergConfiguration.
                        final Duration expireSnapshotsOlderThan = data.expireSnapshotsOlderThan().orElse(icebergConfiguration.expireSnapshotsOlderThan());
                        final int retainLastNumSnapshots = data.retainLastNumSnapshots().orElse(icebergConfiguration.retainLastNumSnapshots());
                        optimizeOperation.expireSnapshots(ctx, catalog, tableIdentifier, expireSnapshotsOlderThan, retainLastNumSnapshots);
                    }

                    if (!isHandled) {
                        // This exception reaches the outer catch, which notifies and then retries
                        // or fails like any other failure.
                        throw new IllegalArgumentException("Unhandled action: " + action);
                    }
                } catch (IcebergActionCancelledException ignored) {
                    return getCancelledJobTriggerUpdate(ctx, isScheduled, action, catalogEntry);
                } catch (NoSuchTableException e) {
                    // Exceptions triggered by manual executions need to be propagated to the UI, other ones simply need to be logged.
                    LOG.warn("Skipping optimization for missing table <{}>", tableIdentifier, e);
                    // For scheduled runs this falls through to the next catalog entry, so one
                    // missing table does not stop the others.
                    if (!isScheduled) {
                        return JobTriggerUpdate.withStatusAndNoNextTime(JobTriggerStatus.ERROR);
                    }
                } catch (AlreadyLockedException e) {
                    // Another node or run holding the same table lock leads here; the other tables
                    // are still processed.
                    LOG.warn("Skipping optimization for table <{}> because an optimization process is already running for it", tableIdentifier, e);
                    // Manual runs report ERROR right away; scheduled runs continue with the next
                    // entry.
                    if (!isScheduled) {
                        return JobTriggerUpdate.withStatusAndNoNextTime(JobTriggerStatus.ERROR);
                    }
                }
            }
        } catch (Exception e) {
            // Every failure that reaches here raises a notification carrying the exception message
            // before the scheduled/manual split.
            notificationService.optimizationWarning(StringUtils.f("Iceberg optimization failed with message: %s", e.getMessage()));
            if (isScheduled) {
                LOG.error("Optimization failed", e);
                // Retry in 5 minutes
                return ctx.jobTriggerUpdates().retryIn(5, TimeUnit.MINUTES);
            } else {
                // Manual runs surface the failure by throwing with an error trigger update instead
                // of retrying.
                throw new JobExecutionException("Optimization failed", ctx.trigger(), JobTriggerUpdate.withError(ctx.trigger()), e);
            }
        }
        // Reached only after all entries finished without an early return, so an earlier warning
        // is cleared; manual runs also return scheduleNextExecution here.
        notificationService.resolveOptimizationWarning();

        return ctx.jobTriggerUpdates().scheduleNextExecution();
    }

    /**
     * Shared by the pre-lock cancellation check and IcebergActionCancelledException: logs the
     * stream, then keeps the schedule for scheduled runs or marks manual runs CANCELLED.
     */
    private JobTriggerUpdate getCancelledJobTriggerUpdate(JobExecutionContext ctx, boolean isScheduled, Action action, CatalogEntry catalogEntry) {
        final String streamId = catalogEntry.streamId();
        LOG.info("Optimization action <{}> for stream <{}/{}> was cancelled by a user", action, catalogService.getStreamTitle(streamId), streamId);
        if (isScheduled) {
            // A cancelled scheduled job keeps its schedule.
            return ctx.jobTriggerUpdates().scheduleNextExecution();
        }
        return JobTriggerUpdate.withStatusAndNoNextTime(JobTriggerStatus.CANCELLED);
    }

    /**
     * With a stream id, findByStreamId's result is wrapped as a one-element list and then as an
     * Iterable, so both branches return the same type; when no id is given or findByStreamId
     * yields nothing, orElseGet returns every entry from catalogService.find().
     */
    private Iterable<CatalogEntry> getAffectedCatalogEntries(Data data) {
        return data.streamId()
                .flatMap(catalogService::findByStreamId)
                .map(List::of)
                .map(entries -> Iterables.concat(entries))
                .orElseGet(catalogService::find);
    }

    /**
     * Definition config with no fields of its own beyond the type inherited from
     * JobDefinitionConfig.
     */
    @AutoValue
    @JsonTypeName(TYPE_NAME)
    @JsonDeserialize(builder = Config.Builder.class)
    public static abstract class Config implements JobDefinitionConfig {
        public static Builder builder() {
            return Builder.create();
        }

        @AutoValue.Builder
        public static abstract class Builder implements JobDefinitionConfig.Builder<Builder> {
            @JsonCreator
            public static Builder create() {
                return new AutoValue_DataLakeOptimizeJob_Config.Builder()
                        .type(TYPE_NAME);
            }

            abstract Config autoBuild();

            public Config build() {
                // Setting the type again in build overrides any other value set through the
                // builder or JSON.
                type(TYPE_NAME);
                return autoBuild();
            }
        }
    }


    /**
     * Trigger payload for one run; unknown JSON properties are ignored, so extra fields do not
     * break deserialization.
     */
    @AutoValue
    @JsonTypeName(TYPE_NAME)
    @JsonDeserialize(builder = Data.Builder.class)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static abstract class Data implements JobTriggerData {
        private static final String FIELD_ACTION = "action";
        private static final String FIELD_IS_SCHEDULED = "is_scheduled";
        private static final String FIELD_STREAM_ID = "stream_id";
        private static final String FIELD_TARGET_FILE_SIZE_BYTES = "target_file_size_bytes";
        private static final String FIELD_RETAIN_LAST_NUM_SNAPSHOTS = "retain_last_num_snapshots";
        private static final String FIELD_EXPIRE_SNAPSHOTS_OLDER_THAN = "expire_snapshots_older_than";

        /**
         * Action has no default in the builder, so per AutoValue a trigger without it fails in
         * build().
         */
        @JsonProperty(FIELD_ACTION)
        public abstract Action action();

        @JsonProperty(FIELD_IS_SCHEDULED)
        public abstract boolean isScheduled();

        /**
         * The stream ID to optimize. If set, only the affected archive table will be optimized.
         * If this property is not present, all the archive tables will be optimized.
         */
        @JsonProperty(FIELD_STREAM_ID)
        public abstract Optional<String> streamId();
        /**
         * Each Optional override that is empty makes execute use the configured default instead.
         */
        @JsonProperty(FIELD_TARGET_FILE_SIZE_BYTES)
        public abstract Optional<Long> targetFileSizeBytes();
        @JsonProperty(FIELD_RETAIN_LAST_NUM_SNAPSHOTS)
        public abstract Optional<Integer> retainLastNumSnapshots();
        @JsonProperty(FIELD_EXPIRE_SNAPSHOTS_OLDER_THAN)
        public abstract Optional<Duration> expireSnapshotsOlderThan();

        public static Builder builder() {
            return Builder.create();
        }

        @AutoValue.Builder
        public static abstract class Builder implements JobTriggerData.Builder<Builder> {
            @JsonCreator
            public static Builder create() {
                // isScheduled defaults to false, so a trigger that omits is_scheduled is handled
                // as a manual run.
                return new AutoValue_DataLakeOptimizeJob_Data.Builder()
                        .type(TYPE_NAME)
                        .isScheduled(false);
            }

            @JsonProperty(FIELD_ACTION)
            public abstract Builder action(Action action);

            @JsonProperty(FIELD_IS_SCHEDULED)
            public abstract Builder isScheduled(boolean isScheduled);

            @JsonProperty(FIELD_STREAM_ID)
            public abstract Builder streamId(@Nullable String streamId);

            @JsonProperty(FIELD_TARGET_FILE_SIZE_BYTES)
            public abstract Builder targetFileSizeBytes(@Nullable Long targetFileSizeBytes);

            @JsonProperty(FIELD_RETAIN_LAST_NUM_SNAPSHOTS)
            public abstract Builder retainLastNumSnapshots(@Nullable Integer retainLastNumSnapshots);

            @JsonProperty(FIELD_EXPIRE_SNAPSHOTS_OLDER_THAN)
            public abstract Builder expireSnapshotsOlderThan(@Nullable Duration expireSnapshotsOlderThan);

            abstract Data autoBuild();

            public Data build() {
                type(TYPE_NAME);
                return autoBuild();
            }
        }
    }

}
