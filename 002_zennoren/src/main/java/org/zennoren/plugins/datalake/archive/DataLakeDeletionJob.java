/*
 * Scheduler job that deletes data lake archives, held as Iceberg tables, either completely or
 * within a time range. The scheduler creates it through Factory, and execute reads the trigger's
 * Data, requires an active catalog, and takes a cluster lock named after this class before passing
 * the tables and range to DataLakeDeletionOperation with the context's progress callback. A
 * missing catalog or an IllegalArgumentException ends the trigger in ERROR, a held lock causes a
 * retry after five seconds, and success finishes the trigger with no next run. Config and Data are
 * JSON-mapped value types whose build methods always force type to TYPE_NAME.
 */
package org.zennoren.plugins.datalake.archive;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.auto.value.AutoValue;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.iceberg.catalog.TableIdentifier;
import org.zennoren.plugins.datalake.DataLakeRuntimeService;
import org.zennoren.plugins.datalake.iceberg.IcebergCatalog;
import org.zennoren.plugins.datalake.iceberg.TableIdentifierConverter;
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

public class DataLakeDeletionJob implements Job {
    private static final Logger LOG = LoggerFactory.getLogger(DataLakeDeletionJob.class);
    /**
     * JSON type name for both Config and Data; their builders write it into type on creation and
     * again on build.
     */
    public static final String TYPE_NAME = "data-lake-delete-v1";
    /**
     * Delay before the scheduler retries a trigger that found the lock already held; execute
     * passes it as 5000 ms.
     */
    private static final Duration RETRY_INTERVAL = Duration.ofSeconds(5);
    /**
     * Shared definition the scheduler can register; its config carries only the type set by
     * Config's builder.
     */
    public static final JobDefinitionDto DEFINITION_INSTANCE = JobDefinitionDto.builder()
            .id("64a66741cb3275652764c832")
            .title("Data Lake Deletion Job")
            .description("Built-in job definition for Data Lake deletions.")
            .config(Config.builder().build())
            .build();

    /**
     * Assisted-inject factory: the scheduler supplies the job definition at creation and the
     * injector supplies the other constructor arguments.
     */
    public interface Factory extends Job.Factory<DataLakeDeletionJob> {
        @Override
        DataLakeDeletionJob create(JobDefinitionDto jobDefinitionDto);
    }

    private final DataLakeRuntimeService dataLakeRuntimeService;
    private final DataLakeDeletionOperation deletionOperation;
    private final RefreshingLockService.Factory refreshingLockServiceFactory;

    /**
     * Constructs a new data lake deletion job.
     *
     * @param jobDefinition the job definition for this job
     */
    @Inject
    public DataLakeDeletionJob(@Assisted JobDefinitionDto jobDefinition,
                               DataLakeRuntimeService dataLakeRuntimeService,
                               DataLakeDeletionOperation deletionOperation,
                               RefreshingLockService.Factory refreshingLockServiceFactory) {
        this.dataLakeRuntimeService = dataLakeRuntimeService;
        this.deletionOperation = deletionOperation;
        this.refreshingLockServiceFactory = refreshingLockServiceFactory;
    }

    @Override
    public JobTriggerUpdate execute(JobExecutionContext ctx) throws JobExecutionException {
        final JobTriggerDto trigger = ctx.trigger();
        // The catalog is checked before the trigger data is read, so without an active catalog the
        // trigger ends in ERROR whatever its data contains.
        Optional<IcebergCatalog> optionalActiveCatalog = dataLakeRuntimeService.activeCatalog();

        if (optionalActiveCatalog.isEmpty()) {
            LOG.warn("No active catalog - not executing deletion operation.");
            return JobTriggerUpdate.withStatusAndNoNextTime(JobTriggerStatus.ERROR);
        }

        final IcebergCatalog catalog = optionalActiveCatalog.get();
        // The cast assumes the trigger carries this job's Data. With no data at all, the thrown
        // JobExecutionException carries an error update for the trigger.
        final Data data = trigger.data()
                .map(td -> (Data) td)
                .orElseThrow(() -> new JobExecutionException("No trigger data present", trigger, JobTriggerUpdate.withError(trigger)));

        // try-with-resources closes the lock service on every exit path, including the returns
        // inside the inner try and any exception that escapes it.
        try (final RefreshingLockService lockService = refreshingLockServiceFactory.create()) {
            // Every deletion trigger uses this same resource name, so a trigger that finds it held
            // is sent to the AlreadyLockedException branch and retried.
            final String resource = DataLakeDeletionJob.class.getCanonicalName();
            try {
                lockService.acquireAndKeepLock(resource, trigger.id());

                // Comma-joined table names serve only the log messages.
                var archives = data.tableIdentifiers().stream().map(TableIdentifier::name).collect(Collectors.joining(", "));
                if (data.fullDelete()) {
                    LOG.info("Starting full deletion of archives <{}>", archives);
                } else {
                    // Timestamps are logged in UTC no matter what the server's zone is.
                    LOG.info("Starting deletion of archives <{}> from {} to {}", archives, data.timestampFrom().atZone(ZoneOffset.UTC), data.timestampTo().atZone(ZoneOffset.UTC));
                }
                // Progress percentages from the operation go straight to ctx.updateProgress while
                // tables are processed.
                deletionOperation.deleteArchive(catalog, data.tableIdentifiers(), data.timestampFrom(), data.timestampTo(), data.fullDelete(), ctx::updateProgress);

                // One-shot job: success leaves no next execution time.
                return JobTriggerUpdate.withoutNextTime();
            } catch (AlreadyLockedException e) {
                LOG.debug("Resource <{}> already locked, retrying in {} ms", resource, RETRY_INTERVAL.toMillis());
                // A retry is scheduled instead of an error, so the deletion runs once the other
                // holder is done.
                return ctx.jobTriggerUpdates().retryIn(RETRY_INTERVAL.toMillis(), TimeUnit.MILLISECONDS);
            } catch (IllegalArgumentException e) {
                LOG.warn("Archives deletion failed: {}", e.getMessage());
                return JobTriggerUpdate.withStatusAndNoNextTime(JobTriggerStatus.ERROR);
            }
        }
    }


    @JsonTypeName(TYPE_NAME)
    @JsonDeserialize(builder = Config.Builder.class)
    @AutoValue
    public static abstract class Config implements JobDefinitionConfig {

        /**
         * Goes through Builder.create so the type is already set on the returned builder.
         */
        public static Config.Builder builder() {
            return Config.Builder.create();
        }

        @AutoValue.Builder
        public static abstract class Builder implements JobDefinitionConfig.Builder<Builder> {
            @JsonCreator
            public static Builder create() {
                // Marked @JsonCreator so Jackson starts deserializing from a builder with the type
                // preset.
                return new AutoValue_DataLakeDeletionJob_Config.Builder().type(TYPE_NAME);
            }

            abstract Config autoBuild();

            /**
             * Sets type again right before autoBuild, so any other type given by a caller or by
             * JSON is overwritten.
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

        /**
         * Field-name constants are shared by the accessors and the builder setters, so serialized
         * and deserialized names always match.
         */
        private static final String FIELD_TABLES = "tables";
        private static final String FIELD_TIMESTAMP_FROM = "timestamp_from";
        private static final String FIELD_TIMESTAMP_TO = "timestamp_to";
        private static final String FIELD_FULL_DELETE = "full_delete";
        private static final String FIELD_STREAM_IDS = "stream_ids";

        /**
         * Tables are written as a list of strings through the converter, and the builder setter
         * reads them back with the matching FromListOfStrings converter.
         */
        @JsonSerialize(converter = TableIdentifierConverter.ToListOfStrings.class)
        @JsonProperty(FIELD_TABLES)
        public abstract List<TableIdentifier> tableIdentifiers();

        /**
         * May be null; the deletion operation requires both timestamps only when fullDelete is
         * false.
         */
        @JsonProperty(FIELD_TIMESTAMP_FROM)
        @Nullable
        public abstract Instant timestampFrom();

        @JsonProperty(FIELD_TIMESTAMP_TO)
        @Nullable
        public abstract Instant timestampTo();

        /**
         * True makes the operation drop each table, and false makes it delete only rows in the
         * timestamp range.
         */
        @JsonProperty(FIELD_FULL_DELETE)
        public abstract boolean fullDelete();

        @JsonProperty(FIELD_STREAM_IDS)
        public abstract List<String> streamIds();

        /**
         * streamIds is checked with requireNonNull, so a null list fails here with a
         * NullPointerException before build runs.
         */
        public static Data create(List<TableIdentifier> tableIdentifiers, @Nullable Instant timestampFrom, @Nullable Instant timestampTo, boolean fullDelete, List<String> streamIds) {
            return Data.builder().type(TYPE_NAME)
                    .tableIdentifiers(tableIdentifiers)
                    .timestampFrom(timestampFrom)
                    .timestampTo(timestampTo)
                    .fullDelete(fullDelete)
                    .streamIds(Objects.requireNonNull(streamIds))
                    .build();
        }

        /**
         * Unlike Builder.create, this builder gets no defaults, so callers must set fullDelete and
         * streamIds themselves, as create does.
         */
        public static Data.Builder builder() {
            return new AutoValue_DataLakeDeletionJob_Data.Builder();
        }

        @AutoValue.Builder
        public static abstract class Builder implements JobTriggerData.Builder<Builder> {

            @JsonCreator
            public static Data.Builder create() {
                // JSON-creation defaults: fullDelete false, an empty streamIds list and the type,
                // so payloads that leave those keys out still build.
                return new AutoValue_DataLakeDeletionJob_Data.Builder().fullDelete(false).type(TYPE_NAME).streamIds(List.of());
            }

            @JsonDeserialize(converter = TableIdentifierConverter.FromListOfStrings.class)
            @JsonProperty(FIELD_TABLES)
            public abstract Builder tableIdentifiers(List<TableIdentifier> tableIdentifiers);

            @JsonProperty(FIELD_TIMESTAMP_FROM)
            public abstract Builder timestampFrom(@Nullable Instant timestampFrom);

            @JsonProperty(FIELD_TIMESTAMP_TO)
            public abstract Builder timestampTo(@Nullable Instant timestampTo);

            @JsonProperty(FIELD_FULL_DELETE)
            public abstract Builder fullDelete(boolean fullDelete);

            @JsonProperty(FIELD_STREAM_IDS)
            public abstract Builder streamIds(List<String>streamIds);

            abstract Data autoBuild();

            /**
             * Forces type to TYPE_NAME before autoBuild, the same as Config.Builder.build.
             */
            public Data build() {
                type(TYPE_NAME);
                return autoBuild();
            }
        }
    }

}
