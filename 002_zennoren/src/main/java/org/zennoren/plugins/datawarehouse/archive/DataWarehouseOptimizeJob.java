/*
 * Runs Iceberg maintenance on data warehouse tables, either on a schedule or when a user triggers
 * it. The trigger's Data payload picks an action and an optional stream. execute checks that an
 * active catalog and backend exist, then works through the affected catalog entries one table at a
 * time. For each table it holds a cluster lock named after the table while
 * DataWarehouseOptimizeOperation compacts data files and/or expires snapshots. Unset parameters
 * fall back to the config or to class defaults. The isScheduled flag decides the outcome:
 * scheduled runs reschedule or retry, while manual runs end with a final status or throw.
 */
package org.zennoren.plugins.datawarehouse.archive;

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

import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.exceptions.NoSuchTableException;
import org.zennoren.plugins.datawarehouse.CatalogEntry;
import org.zennoren.plugins.datawarehouse.DataWarehouseBackendService;
import org.zennoren.plugins.datawarehouse.DataWarehouseCatalogService;
import org.zennoren.plugins.datawarehouse.DataWarehouseConfig;
import org.zennoren.plugins.datawarehouse.DataWarehouseRuntimeService;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergCatalog;
import org.zennoren.plugins.datawarehouse.iceberg.actions.IcebergActionCancelledException;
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

/**
 * This job runs periodically using the scheduler component and optimizes the performance
 * of Iceberg tables in the data warehouse.
 */
public class DataWarehouseOptimizeJob implements Job {

    private static final Logger LOG = LoggerFactory.getLogger(DataWarehouseOptimizeJob.class);

    public static final String TYPE_NAME = "data-warehouse-optimize-v1";

    /**
     * This default and the next one apply only when the trigger's Data leaves
     * retainLastNumSnapshots or expireSnapshotsOlderThan unset: snapshots older than 7 days
     * expire, but the newest 10 are kept.
     */
    public static final int DEFAULT_RETAIN_LAST_NUM_SNAPSHOTS = 10;
    public static final Duration DEFAULT_EXPIRE_SNAPSHOTS_OLDER_THAN = Duration.ofDays(7);

    public static final String INTERNAL_TRIGGER_ID = "66cf617e78917f2a1d97ee6f";

    /**
     * Fixed built-in definition whose Config carries only the type, so the job takes all of its
     * run parameters from trigger Data.
     */
    public static final JobDefinitionDto DEFINITION_INSTANCE = JobDefinitionDto.builder()
            .id("66b0af2b3814037463c193fe")
            .title("Data Warehouse Optimization Job")
            .description("Built-in job definition for Iceberg table optimizations.")
            .config(Config.builder().build())
            .build();

    private final DataWarehouseBackendService backendService;
    private final DataWarehouseCatalogService catalogService;
    private final DataWarehouseRuntimeService runtimeService;
    private final DataWarehouseOptimizeOperation optimizeOperation;
    /**
     * create() is called once per table inside try-with-resources, so each lock belongs to one
     * table's work and is closed when that work ends.
     */
    private final RefreshingLockService.Factory lockServiceFactory;

    public interface Factory extends Job.Factory<DataWarehouseOptimizeJob> {
        @Override
        DataWarehouseOptimizeJob create(JobDefinitionDto jobDefinition);
    }

    public enum Action {
        @JsonProperty("compact-data-files")
        COMPACT_DATA_FILES,
        @JsonProperty("expire-snapshots")
        EXPIRE_SNAPSHOTS,
        @JsonProperty("all")
        ALL;

        /**
         * Matches exact strings only, so "ALL" or "All" throws IllegalArgumentException; a null
         * value throws NullPointerException from the String switch.
         */
        public static Action fromString(String value) {
            return switch (value) {
                case "compact-data-files" -> COMPACT_DATA_FILES;
                case "expire-snapshots" -> EXPIRE_SNAPSHOTS;
                case "all" -> ALL;
                default -> throw new IllegalArgumentException("Unexpected value: " + value);
            };
        }

        /**
         * ALL matches every action, so in execute an ALL action runs both steps:
         * ALL.isThisOrAll(EXPIRE_SNAPSHOTS) is true, while
         * COMPACT_DATA_FILES.isThisOrAll(EXPIRE_SNAPSHOTS) is false.
         */
        public boolean isThisOrAll(Action other) {
            return this == other || this == ALL;
        }

        /**
         * Returns the wire name, so log lines show values such as compact-data-files rather than
         * the enum constant.
         */
        @Override
        public String toString() {
            return switch (this) {
                case COMPACT_DATA_FILES -> "compact-data-files";
                case EXPIRE_SNAPSHOTS -> "expire-snapshots";
                case ALL -> "all";
            };
        }
    }

    @Inject
    public DataWarehouseOptimizeJob(@Assisted JobDefinitionDto ignored,
                                    DataWarehouseBackendService backendService,
                                    DataWarehouseCatalogService catalogService,
                                    DataWarehouseRuntimeService runtimeService,
                                    DataWarehouseOptimizeOperation optimizeOperation,
                                    RefreshingLockService.Factory lockServiceFactory) {
        this.backendService = backendService;
        this.catalogService = catalogService;
        this.runtimeService = runtimeService;
        this.optimizeOperation = optimizeOperation;
        this.lockServiceFactory = lockServiceFactory;
    }

    /**
     * Casts the trigger data to Data before the try block, so missing or foreign trigger data
     * fails the run outright instead of leading to a retry. A manual run that processes every
     * table still returns scheduleNextExecution from the final return.
     */
    @Override
    public JobTriggerUpdate execute(JobExecutionContext ctx) throws JobExecutionException {
        // Parse action and parameters from job trigger configuration
        final Data data = ctx.trigger().data()
                .map(jobTriggerData -> (Data) jobTriggerData)
                .orElseThrow(() -> new IllegalStateException("Missing job trigger data"));
        final Action action = data.action();
        final boolean isScheduled = data.isScheduled();

        // Neither a missing catalog nor a missing backend counts as a failure. A scheduled run
        // just waits for its next slot, and a manual run is marked COMPLETE.
        Optional<IcebergCatalog> optionalCatalog = runtimeService.activeCatalog();
        if (optionalCatalog.isEmpty()) {
            LOG.warn("No active Data Warehouse catalog found. Not running optimization.");
            //noinspection DataFlowIssue
            return isScheduled
                    ? ctx.jobTriggerUpdates().scheduleNextExecution()
                    : JobTriggerUpdate.withStatusAndNoNextTime(JobTriggerStatus.COMPLETE);
        }
        final DataWarehouseConfig dwhConfig = backendService.getConfig();
        if (dwhConfig.activeBackend() == null) {
            LOG.warn("No active Data Warehouse backend configured. Not running optimization.");
            //noinspection DataFlowIssue
            return isScheduled
                    ? ctx.jobTriggerUpdates().scheduleNextExecution()
                    : JobTriggerUpdate.withStatusAndNoNextTime(JobTriggerStatus.COMPLETE);
        }
        // get() cannot fail here because the empty case has already returned.
        final IcebergCatalog catalog = optionalCatalog.get();

        // Any exception not handled per table stops all remaining tables. This includes the
        // unhandled-action error, failures inside compaction or expiry, and lock errors other than
        // AlreadyLockedException.
        try {
            for (CatalogEntry catalogEntry : getAffectedCatalogEntries(data)) {
                final TableIdentifier tableIdentifier = catalogEntry.icebergTableIdentifier();

                // Cancellation is checked before each table. While a table is being processed,
                // cancellation surfaces instead as IcebergActionCancelledException from the
                // operation.
                if (ctx.isCancelled() || ctx.isShuttingDown()) {
                    return getCancelledJobTriggerUpdate(ctx, isScheduled, action, catalogEntry);
                }

                try (RefreshingLockService lockService = lockServiceFactory.create()) {
                    // The lock is keyed by the table identifier, so two runs cannot optimize the
                    // same table at once, but different tables can. A second holder makes
                    // acquisition throw AlreadyLockedException, which is caught below.
                    final var lockResource = StringUtils.f("iceberg-optimize:%s", catalogEntry.icebergTableIdentifier());
                    lockService.acquireAndKeepLock(lockResource, UUID.randomUUID().toString());
                    LOG.info("Starting optimization action <{}> for stream <{}/{}> (lock-resource={})", action, catalogEntry.lastKnownStreamTitle(), catalogEntry.streamId(), lockResource);

                    // Guards against an action that neither branch matches. With the current three
                    // values, every action matches at least one branch.
                    boolean isHandled = false;

                    // Progress drops back to 0 before each step because each operation reports its
                    // own 0–100 range. With ALL, the progress bar therefore runs twice per table.
                    if (action.isThisOrAll(Action.COMPACT_DATA_FILES)) {
                        isHandled = true;
                        ctx.updateProgress(0);
                        // A target size in the trigger overrides the warehouse config value
                        // icebergTargetFileSize.
                        optimizeOperation.compactDataFiles(ctx, catalog.loadTable(tableIdentifier), data.targetFileSizeBytes().orElse(dwhConfig.icebergTargetFileSize()));
                    }

                    if (action.isThisOrAll(Action.EXPIRE_SNAPSHOTS)) {
                        isHandled = true;
                        ctx.updateProgress(0);
                        // The table is loaded again rather than reusing the instance from
                        // compaction, so expiry starts from freshly read table metadata.
                        optimizeOperation.expireSnapshots(
                                ctx,
                                catalog.loadTable(tableIdentifier),
                                data.expireSnapshotsOlderThan().orElse(DEFAULT_EXPIRE_SNAPSHOTS_OLDER_THAN),
                                data.retainLastNumSnapshots().orElse(DEFAULT_RETAIN_LAST_NUM_SNAPSHOTS));
                    }

                    if (!isHandled) {
                        throw new IllegalArgumentException("Unhandled action: " + action);
                    }
                } catch (IcebergActionCancelledException ignored) {
                    // A cancellation during one table also skips every later table.
                    return getCancelledJobTriggerUpdate(ctx, isScheduled, action, catalogEntry);
                } catch (NoSuchTableException e) {
                    // A scheduled run logs the missing table and moves on to the next one. A
                    // manual run stops at once with ERROR.
                    LOG.warn("Skipping optimization for missing table <{}>", tableIdentifier, e);
                    if (!isScheduled) {
                        return JobTriggerUpdate.withStatusAndNoNextTime(JobTriggerStatus.ERROR);
                    }
                } catch (AlreadyLockedException e) {
                    // Follows the same rule as a missing table: skip and continue when scheduled,
                    // ERROR when manual.
                    LOG.warn("Skipping optimization for table <{}> because an optimization process is already running for it", tableIdentifier, e);
                    if (!isScheduled) {
                        return JobTriggerUpdate.withStatusAndNoNextTime(JobTriggerStatus.ERROR);
                    }
                }
            }
        } catch (Exception e) {
            // A scheduled run retries the whole batch in 5 minutes, starting again from the first
            // table. A manual run throws with an error update for the trigger.
            if (isScheduled) {
                // If this job is executed on a schedule we want to try again
                LOG.error("Optimization failed", e);
                return ctx.jobTriggerUpdates().retryIn(5, TimeUnit.MINUTES);
            }
            // If an optimize job is triggered manually by a user we don't need to retry
            throw new JobExecutionException("Optimization failed", ctx.trigger(), JobTriggerUpdate.withError(ctx.trigger()), e);
        }
        //noinspection DataFlowIssue
        return ctx.jobTriggerUpdates().scheduleNextExecution();
    }

    /**
     * Maps a cancellation to the next scheduled slot for scheduled runs, and to a terminal
     * CANCELLED status for manual runs.
     */
    private JobTriggerUpdate getCancelledJobTriggerUpdate(JobExecutionContext ctx, boolean isScheduled, Action action, CatalogEntry catalogEntry) {
        LOG.info("Optimization action <{}> for stream <{}/{}> was cancelled by a user", action, catalogEntry.lastKnownStreamTitle(), catalogEntry.streamId());
        if (isScheduled) {
            //noinspection DataFlowIssue
            return ctx.jobTriggerUpdates().scheduleNextExecution();
        } else {
            return JobTriggerUpdate.withStatusAndNoNextTime(JobTriggerStatus.CANCELLED);
        }
    }

    /**
     * With a stream id, the Optional entry becomes a one-element list, and Iterables::concat turns
     * it into an Iterable so both branches share a type. If no entry is found for that stream id,
     * the flatMap is empty and orElseGet returns every catalog entry.
     */
    private Iterable<CatalogEntry> getAffectedCatalogEntries(Data data) {
        // Only optimize the table of the given stream, or all tables if no stream is set
        return data.streamId()
                .flatMap(catalogService::findByStreamId)
                .map(List::of)
                .map(Iterables::concat)
                .orElseGet(catalogService::find);
    }

    /**
     * Holds no settings besides the type. The job's parameters all travel in Data.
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

            @JsonCreator
            public static Builder create() {
                // Also used by Jackson through @JsonCreator as the starting builder, so the type
                // is set before any JSON properties are applied.
                return new AutoValue_DataWarehouseOptimizeJob_Config.Builder()
                        .type(TYPE_NAME);
            }

            abstract Config autoBuild();

            /**
             * Resets the type after deserialization, so a payload that carried another type value
             * still builds with TYPE_NAME.
             */
            public Config build() {
                // Ensure type is set correctly, e.g. when deserializing
                type(TYPE_NAME);
                return autoBuild();
            }
        }
    }

    /**
     * Unknown keys are ignored, so stored trigger data with extra fields still deserializes.
     */
    @JsonTypeName(TYPE_NAME)
    @JsonDeserialize(builder = Data.Builder.class)
    @JsonIgnoreProperties(ignoreUnknown = true)
    @AutoValue
    public static abstract class Data implements JobTriggerData {

        /**
         * These names are shared by the getters and the builder setters, so serialized and
         * deserialized JSON use the same keys.
         */
        private static final String FIELD_ACTION = "action";
        private static final String FIELD_IS_SCHEDULED = "is_scheduled";
        private static final String FIELD_STREAM_ID = "stream_id";
        private static final String FIELD_TARGET_FILE_SIZE_BYTES = "target_file_size_bytes";
        private static final String FIELD_RETAIN_LAST_NUM_SNAPSHOTS = "retain_last_num_snapshots";
        private static final String FIELD_EXPIRE_SNAPSHOTS_OLDER_THAN = "expire_snapshots_older_than";

        @JsonProperty(FIELD_ACTION)
        public abstract Action action();

        @JsonProperty(FIELD_IS_SCHEDULED)
        public abstract boolean isScheduled();

        /**
         * When empty, the job runs on every catalog entry.
         */
        @JsonProperty(FIELD_STREAM_ID)
        public abstract Optional<String> streamId();

        // if not set, the target file size from the Data Warehouse configuration is used
        @JsonProperty(FIELD_TARGET_FILE_SIZE_BYTES)
        public abstract Optional<Long> targetFileSizeBytes();

        // if not set, default is used
        @JsonProperty(FIELD_RETAIN_LAST_NUM_SNAPSHOTS)
        public abstract Optional<Integer> retainLastNumSnapshots();

        // if not set, default is used
        @JsonProperty(FIELD_EXPIRE_SNAPSHOTS_OLDER_THAN)
        public abstract Optional<Duration> expireSnapshotsOlderThan();

        public static Builder builder() {
            return Builder.create();
        }

        @AutoValue.Builder
        public static abstract class Builder implements JobTriggerData.Builder<Builder> {

            @JsonCreator
            public static Builder create() {
                // isScheduled defaults to false, so payloads without is_scheduled behave as manual
                // runs. Action has no default, and AutoValue's build fails if it is never set.
                return new AutoValue_DataWarehouseOptimizeJob_Data.Builder()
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
                // Ensure type is set correctly, e.g. when deserializing
                type(TYPE_NAME);
                return autoBuild();
            }
        }
    }
}
