/*
 * Runs Iceberg maintenance for the data warehouse as a scheduler job: compaction of data files,
 * expiry of old snapshots, or both, for one stream's table or for every catalog entry. execute
 * reads the trigger's Data, stops early when no catalog or backend is active, then for each
 * affected catalog entry takes a cluster lock named after the table, loads the table and calls
 * DataWarehouseOptimizeOperation for each selected action. Scheduled runs mostly log and skip or
 * reschedule, while manually triggered runs end as ERROR, CANCELLED or a JobExecutionException.
 * Config and Data are the Jackson-mapped definition config and trigger payload, both tagged with
 * TYPE_NAME.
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

public class DataWarehouseOptimizeJob implements Job {
    private static final Logger LOG = LoggerFactory.getLogger(DataWarehouseOptimizeJob.class);

    /**
     * Serves as the Jackson type name of Config and Data, and both build methods force it onto the
     * built value.
     */
    public static final String TYPE_NAME = "data-warehouse-optimize-v1";

    /**
     * Fallbacks that execute uses when the trigger data leaves retainLastNumSnapshots or
     * expireSnapshotsOlderThan empty; the target file size falls back to the warehouse config
     * instead.
     */
    public static final int DEFAULT_RETAIN_LAST_NUM_SNAPSHOTS = 10;
    public static final Duration DEFAULT_EXPIRE_SNAPSHOTS_OLDER_THAN = Duration.ofDays(7);
    public static final String INTERNAL_TRIGGER_ID = "66cf617e78917f2a1d97ee6f";
    /**
     * A fixed definition built from a default Config, with its id written into the code rather
     * than generated.
     */
    public static final JobDefinitionDto DEFINITION_INSTANCE = JobDefinitionDto.builder()
            .id("66b0af2b3814037463c193fe")
            .title("Data Warehouse Optimization Job")
            .description("Built-in job definition for Iceberg table optimizations.")
            .config(Config.builder().build())
            .build();

    public interface Factory extends Job.Factory<DataWarehouseOptimizeJob> {
        @Override
        DataWarehouseOptimizeJob create(JobDefinitionDto jobDefinition);
    }

    /**
     * The JSON names match the strings that fromString accepts and toString returns, so a value
     * converts to text and back unchanged.
     */
    public enum Action {
        @JsonProperty("compact-data-files")
        COMPACT_DATA_FILES,
        @JsonProperty("expire-snapshots")
        EXPIRE_SNAPSHOTS,
        @JsonProperty("all")
        ALL;

        public static Action fromString(String value) {
            // Exact, case-sensitive match; a null argument makes the switch throw
            // NullPointerException and any other string throws IllegalArgumentException.
            return switch (value) {
                case "compact-data-files" -> COMPACT_DATA_FILES;
                case "expire-snapshots" -> EXPIRE_SNAPSHOTS;
                case "all" -> ALL;
                default -> throw new IllegalArgumentException("Unexpected value: " + value);
            };
        }

        /**
         * ALL answers true for every argument, so an ALL action runs both the compaction and the
         * expiry branch in execute, whereas COMPACT_DATA_FILES.isThisOrAll(EXPIRE_SNAPSHOTS) is
         * false.
         */
        public boolean isThisOrAll(Action other) {
            return this == other || this == ALL;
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

    private final DataWarehouseBackendService backendService;
    private final DataWarehouseCatalogService catalogService;
    private final DataWarehouseRuntimeService runtimeService;
    private final DataWarehouseOptimizeOperation optimizeOperation;
    private final RefreshingLockService.Factory lockServiceFactory;

    /**
     * Built through Factory, which supplies the job definition; all per-run settings are read from
     * the trigger data in execute.
     */
    @Inject
    public DataWarehouseOptimizeJob(
            @Assisted JobDefinitionDto ignored,
            DataWarehouseBackendService backendService,
            DataWarehouseCatalogService catalogService,
            DataWarehouseRuntimeService runtimeService,
            DataWarehouseOptimizeOperation optimizeOperation,
            RefreshingLockService.Factory lockServiceFactory
    ) {
        this.backendService = backendService;
        this.catalogService = catalogService;
        this.runtimeService = runtimeService;
        this.optimizeOperation = optimizeOperation;
        this.lockServiceFactory = lockServiceFactory;
    }

    @Override
    public JobTriggerUpdate execute(JobExecutionContext ctx) throws JobExecutionException {
        // A trigger without data fails here with IllegalStateException, outside the try below, so
        // that failure is never turned into a retry.
        Data data = ctx.trigger()
                .data()
                .map(d -> (Data) d)
                .orElseThrow(() -> new IllegalStateException("Missing job trigger data"));
        Action action = data.action();
        boolean isScheduled = data.isScheduled();

        // Both early exits sit outside the try: scheduled triggers are just moved to their next
        // run, and manual ones end COMPLETE rather than ERROR.
        Optional<IcebergCatalog> optionalCatalog = runtimeService.activeCatalog();
        if (optionalCatalog.isEmpty()) {
            LOG.warn("No active Data Warehouse catalog found. Not running optimization.");

            return isScheduled
                    ? ctx.jobTriggerUpdates().scheduleNextExecution()
                    : JobTriggerUpdate.withStatusAndNoNextTime(JobTriggerStatus.COMPLETE);
        }
        DataWarehouseConfig dwhConfig = backendService.getConfig();
        if (dwhConfig.activeBackend() == null) {
            LOG.warn("No active Data Warehouse backend configured. Not running optimization.");

            return isScheduled
                    ? ctx.jobTriggerUpdates().scheduleNextExecution()
                    : JobTriggerUpdate.withStatusAndNoNextTime(JobTriggerStatus.COMPLETE);
        }
        IcebergCatalog catalog = optionalCatalog.get();

        try {
            for (CatalogEntry catalogEntry : getAffectedCatalogEntries(data)) {
                TableIdentifier tableIdentifier = catalogEntry.icebergTableIdentifier();
                // Cancellation and shutdown are checked only between entries here; during an
                // action they arrive as IcebergActionCancelledException.
                if (ctx.isCancelled() || ctx.isShuttingDown()) {
                    return getCancelledJobTriggerUpdate(ctx, isScheduled, action, catalogEntry);
                }
                if (tableIdentifier == null) {
                    // Skip catalog entries without a table identifier
                    continue;
                }

                // The lock resource is keyed by table identifier, so a second run on the same
                // table gets AlreadyLockedException while other tables go ahead;
                // try-with-resources closes the lock service after each entry.
                try (RefreshingLockService lockService = lockServiceFactory.create()) {
                    String lockResource = StringUtils.f("iceberg-optimize:%s", catalogEntry.icebergTableIdentifier());
                    lockService.acquireAndKeepLock(lockResource, UUID.randomUUID().toString());

                    LOG.info("Starting optimization action <{}> for stream <{}/{}> (lock-resource={})", action, catalogEntry.lastKnownStreamTitle(), catalogEntry.streamId(), lockResource);

                    // With the three current values each one matches at least one branch, so the
                    // throw below fires only for a value neither check covers; the outer catch
                    // then treats it like any other failure.
                    boolean isHandled = false;
                    if (action.isThisOrAll(Action.COMPACT_DATA_FILES)) {
                        isHandled = true;
                        // Progress restarts at 0 for each action on each table, and the table is
                        // loaded again for each action, so expiry works on the metadata as it
                        // stands after compaction.
                        ctx.updateProgress(0);
                        // The trigger's target size wins; without one, the warehouse config's
                        // icebergTargetFileSize is used.
                        optimizeOperation.compactDataFiles(ctx, catalog.loadTable(tableIdentifier), data.targetFileSizeBytes().orElse(dwhConfig.icebergTargetFileSize()));
                    }

                    if (action.isThisOrAll(Action.EXPIRE_SNAPSHOTS)) {
                        isHandled = true;
                        ctx.updateProgress(0);
                        optimizeOperation.expireSnapshots(ctx, catalog.loadTable(tableIdentifier), data.expireSnapshotsOlderThan().orElse(DEFAULT_EXPIRE_SNAPSHOTS_OLDER_THAN), data.retainLastNumSnapshots().orElse(DEFAULT_RETAIN_LAST_NUM_SNAPSHOTS));
                    }

                    if (!isHandled) {
                        throw new IllegalArgumentException("Unhandled action: " + action);
                    }
                } catch (IcebergActionCancelledException ignored) {
                    // Returns at once, so entries not yet reached are not processed in this run.
                    return getCancelledJobTriggerUpdate(ctx, isScheduled, action, catalogEntry);
                } catch (NoSuchTableException e) {
                    // Only fail for manually triggered optimizations.
                    LOG.warn("Skipping optimization for missing table <{}>", tableIdentifier, e);
                    // A scheduled run falls through to the next entry; a manual run stops here as
                    // ERROR and leaves the remaining entries untouched.
                    if (!isScheduled) {
                        return JobTriggerUpdate.withStatusAndNoNextTime(JobTriggerStatus.ERROR);
                    }
                } catch (AlreadyLockedException e) {
                    // Skip tables that are already being optimized; only fail for manually triggered optimizations.
                    LOG.warn("Skipping optimization for table <{}> because an optimization process is already running for it", tableIdentifier, e);
                    if (!isScheduled) {
                        return JobTriggerUpdate.withStatusAndNoNextTime(JobTriggerStatus.ERROR);
                    }
                }
            }
        } catch (Exception e) {
            // Covers everything not caught per entry, such as the unhandled-action error:
            // scheduled runs are retried in 5 minutes, manual runs fail with an exception that
            // carries an error update for the trigger.
            if (isScheduled) {
                LOG.error("Optimization failed", e);
                return ctx.jobTriggerUpdates().retryIn(5, TimeUnit.MINUTES);
            } else {
                throw new JobExecutionException("Optimization failed", ctx.trigger(), JobTriggerUpdate.withError(ctx.trigger()), e);
            }
        }

        // Reached after every entry, skipped ones included; a manual run that finishes normally
        // also gets scheduleNextExecution here rather than COMPLETE.
        return ctx.jobTriggerUpdates().scheduleNextExecution();
    }

    private JobTriggerUpdate getCancelledJobTriggerUpdate(JobExecutionContext ctx, boolean isScheduled, Action action, CatalogEntry catalogEntry) {
        LOG.info("Optimization action <{}> for stream <{}/{}> was cancelled by a user", action, catalogEntry.lastKnownStreamTitle(), catalogEntry.streamId());
        // Scheduled runs keep their schedule after a cancellation; only manual runs end as
        // CANCELLED.
        return isScheduled
                ? ctx.jobTriggerUpdates().scheduleNextExecution()
                : JobTriggerUpdate.withStatusAndNoNextTime(JobTriggerStatus.CANCELLED);
    }

    private Iterable<CatalogEntry> getAffectedCatalogEntries(Data data) {
        // With a stream id that has a catalog entry, only that one entry is returned; with no
        // stream id, or an id whose lookup comes back empty, the flatMap yields empty and every
        // entry from catalogService.find() is processed. Iterables::concat turns the one-element
        // list into an Iterable so both branches have the same type.
        return data.streamId()
                .flatMap(catalogService::findByStreamId)
                .map(List::of)
                .map(Iterables::concat)
                .orElseGet(catalogService::find);
    }

    @JsonTypeName(TYPE_NAME)
    @JsonDeserialize(builder = Config.Builder.class)
    @AutoValue
    public static abstract class Config implements JobDefinitionConfig {
        public static Builder builder() {
            return Builder.create();
        }

        @AutoValue.Builder
        public abstract static class Builder implements JobDefinitionConfig.Builder<Builder> {
            @JsonCreator
            public static Builder create() {
                return new AutoValue_DataWarehouseOptimizeJob_Config.Builder()
                        .type(TYPE_NAME);
            }

            abstract Config autoBuild();

            /**
             * The type is reset just before autoBuild, so a built Config always carries TYPE_NAME
             * whatever was set on the builder.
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
    public static abstract class Data implements JobTriggerData {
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

        @JsonProperty(FIELD_STREAM_ID)
        public abstract Optional<String> streamId();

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
        public abstract static class Builder implements JobTriggerData.Builder<Builder> {
            @JsonCreator
            public static Builder create() {
                // isScheduled defaults to false, so a payload without is_scheduled is handled as a
                // manual run, with the stricter error handling in execute.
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
                // As in Config, the type is forced to TYPE_NAME right before autoBuild.
                type(TYPE_NAME);
                return autoBuild();
            }
        }
    }
}
