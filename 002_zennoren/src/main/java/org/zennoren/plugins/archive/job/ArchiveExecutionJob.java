/*
 * Runs a scheduler job that restores an index archive, driven by two JSON-bound AutoValue types: a
 * job-definition Config that picks the action, and per-trigger Data that names the backend and
 * carries the archive metadata. execute reads the trigger Data, resolves its backend through
 * ArchiveBackendService, then switches on the Config's action. Restores run under a cluster lock
 * keyed by the trigger id and are delegated to an ArchiveRestoreJob. A lock that is already held
 * turns into a retry rather than a failure.
 */
package org.zennoren.plugins.archive.job;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import jakarta.inject.Inject;
import jakarta.validation.constraints.NotNull;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.zennoren.plugins.archive.backends.ArchiveBackendConfig;
import org.zennoren.plugins.archive.backends.ArchiveBackendService;
import org.zennoren.plugins.archive.metadata.IndexArchiveMetadata;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArchiveExecutionJob implements Job {
    private static final Logger LOG = LoggerFactory.getLogger(ArchiveExecutionJob.class);

    public static final String TYPE_NAME = "archive-execution-v1";
    public static final String FIELD_ARCHIVE_ACTION = "archive_action";
    /**
     * Delay in milliseconds before the scheduler retries a trigger whose restore lock is already
     * held by another runner.
     */
    private static final long RETRY_INTERVAL = 5000L;


    /**
     * The JsonProperty names are the wire values in Config and Data JSON, while toString gives the
     * short forms "restore" and "create" that the unsupported-action warning prints.
     */
    public enum Action {
        @JsonProperty("archive_restore")
        ARCHIVE_RESTORE,
        @JsonProperty("archive_create")
        ARCHIVE_CREATE;

        @Override
        public String toString() {
            switch (this) {
                case ARCHIVE_RESTORE:
                    return "restore";
                case ARCHIVE_CREATE:
                    return "create";
                // Neither constant reaches this branch; it exists only so the switch returns on
                // every path.
                default:
                    return "unknown";
            }
        }
    }

    public interface Factory extends Job.Factory<ArchiveExecutionJob> {
        @Override
        ArchiveExecutionJob create(JobDefinitionDto jobDefinition);
    }

    private final ArchiveRestoreJob.Factory archiveRestoreJobFactory;
    private final ArchiveBackendService archiveBackendService;
    private final RefreshingLockService.Factory refreshingLockServiceFactory;

    @Inject
    public ArchiveExecutionJob(ArchiveRestoreJob.Factory archiveRestoreJobFactory,
                               ArchiveBackendService archiveBackendService,
                               RefreshingLockService.Factory refreshingLockServiceFactory) {
        this.archiveRestoreJobFactory = archiveRestoreJobFactory;
        this.archiveBackendService = archiveBackendService;
        this.refreshingLockServiceFactory = refreshingLockServiceFactory;
    }

    @Override
    public JobTriggerUpdate execute(JobExecutionContext ctx) throws JobExecutionException {
        LOG.debug("Job execute called {}", ctx);
        // Trigger data is cast blindly to Data, so a trigger carrying another JobTriggerData type
        // fails here with a ClassCastException instead of the error below.
        final Optional<ArchiveExecutionJob.Data> data = ctx.trigger().data().map(d -> (ArchiveExecutionJob.Data) d);
        if (data.isEmpty()) {
            throw new JobExecutionException("No data for ArchiveJob present", ctx.trigger(), JobTriggerUpdate.withError(ctx.trigger()));
        }

        // An unknown backend id aborts with an error update; the trigger is not retried.
        final Optional<ArchiveBackendConfig> backendConfig = archiveBackendService.get(data.get().backendId());
        if (backendConfig.isEmpty()) {
            throw new JobExecutionException("No backend for ArchiveJob present", ctx.trigger(), JobTriggerUpdate.withError(ctx.trigger()));
        }
        // The action is read from the job definition's Config, not from the archiveAction field of
        // the trigger Data.
        final ArchiveExecutionJob.Config jobDefinitionConfig = (ArchiveExecutionJob.Config) ctx.definition().config();
        // Stays ERROR unless the restore branch replaces it, so an ARCHIVE_CREATE trigger finishes
        // with ERROR status.
        JobTriggerStatus jobStatus = JobTriggerStatus.ERROR;
        // Try-with-resources closes the lock service on every exit, including the retry return
        // below, before the method returns.
        try (RefreshingLockService refreshingLockService = refreshingLockServiceFactory.create()) {
            try {
                switch (jobDefinitionConfig.archiveAction()) {
                    case ARCHIVE_RESTORE:
                        // restore archive
                        refreshingLockService.acquireAndKeepLock(ArchiveRestoreJob.class.getCanonicalName(), ctx.trigger().id());
                        final ArchiveRestoreJob archiveRestoreJob = archiveRestoreJobFactory.create(backendConfig.get(), ctx);
                        // The restore job's own status becomes the trigger's final status.
                        jobStatus = archiveRestoreJob.run(data.get().archiveMetadata());
                        break;
                    case ARCHIVE_CREATE:
                    // Any action other than restore only logs a warning; nothing is archived.
                    default:
                        LOG.warn("Unsupported Archiving action <{}>", jobDefinitionConfig.archiveAction());
                        break;
                }
            } catch (AlreadyLockedException e) {
                // Lock contention is not an error: the trigger is rescheduled 5000 ms later and
                // the restore runs again then.
                return ctx.jobTriggerUpdates().retryIn(RETRY_INTERVAL, TimeUnit.MILLISECONDS);
            }
        }
        // No next time is set, so a finished trigger does not fire again.
        return JobTriggerUpdate.withStatusAndNoNextTime(jobStatus);
    }

    /**
     * Deserialized through its Builder and tagged with TYPE_NAME, so the scheduler can map stored
     * definition JSON back to this class.
     */
    @JsonTypeName(TYPE_NAME)
    @JsonDeserialize(builder = ArchiveExecutionJob.Config.Builder.class)
    @AutoValue
    public static abstract class Config implements JobDefinitionConfig {
        @JsonProperty(FIELD_ARCHIVE_ACTION)
        @NotNull
        public abstract Action archiveAction();

        public static ArchiveExecutionJob.Config.Builder builder() {
            return ArchiveExecutionJob.Config.Builder.create();
        }

        @AutoValue.Builder
        public static abstract class Builder implements JobDefinitionConfig.Builder<ArchiveExecutionJob.Config.Builder> {
            @JsonCreator
            public static ArchiveExecutionJob.Config.Builder create() {
                return new AutoValue_ArchiveExecutionJob_Config.Builder()
                        .type(TYPE_NAME);
            }

            @JsonProperty(FIELD_ARCHIVE_ACTION)
            public abstract ArchiveExecutionJob.Config.Builder archiveAction(@NotNull Action archiveAction);

            abstract ArchiveExecutionJob.Config autoBuild();

            /**
             * The type is set again right before autoBuild, so every built Config carries
             * TYPE_NAME whatever type the JSON or caller supplied.
             */
            public ArchiveExecutionJob.Config build() {
                type(TYPE_NAME);
                return autoBuild();
            }
        }
    }

    @JsonTypeName(TYPE_NAME)
    @JsonDeserialize(builder = ArchiveExecutionJob.Data.Builder.class)
    @AutoValue
    public static abstract class Data implements JobTriggerData {
        private static final String FIELD_BACKEND_ID = "backend_id";
        private static final String FIELD_ARCHIVE_ID = "archive_id";
        private static final String FIELD_ARCHIVE_METADATA = "archive_metadata";
        /**
         * Same JSON name as the outer FIELD_ARCHIVE_ACTION, so Config and Data use the same key
         * for the action.
         */
        private static final String FIELD_ARCHIVE_ACTION = "archive_action";

        @JsonProperty(FIELD_BACKEND_ID)
        public abstract String backendId();
        @JsonProperty(FIELD_ARCHIVE_ID)
        public abstract String archiveId();

        @JsonProperty(FIELD_ARCHIVE_METADATA)
        public abstract IndexArchiveMetadata archiveMetadata();

        @JsonProperty(FIELD_ARCHIVE_ACTION)
        public abstract Action archiveAction();


        public static ArchiveExecutionJob.Data create(final String backendId, final String archiveId, final IndexArchiveMetadata archiveMetadata, final Action archivingAction) {
            return builder()
                    .type(TYPE_NAME)
                    .backendId(backendId)
                    .archiveId(archiveId)
                    .archiveMetadata(archiveMetadata)
                    .archiveAction(archivingAction)
                    .build();
        }


        /**
         * Unlike Builder.create, this builder starts without a type; build fills it in, so the
         * result is the same either way.
         */
        public static Builder builder() {
            return new AutoValue_ArchiveExecutionJob_Data.Builder();
        }

        @AutoValue.Builder
        public static abstract class Builder implements JobTriggerData.Builder<ArchiveExecutionJob.Data.Builder> {
            @JsonCreator
            public static ArchiveExecutionJob.Data.Builder create() {
                return new AutoValue_ArchiveExecutionJob_Data.Builder()
                        .type(TYPE_NAME);
            }

            @JsonProperty(FIELD_BACKEND_ID)
            public abstract ArchiveExecutionJob.Data.Builder backendId(String backendId);

            @JsonProperty(FIELD_ARCHIVE_ID)
            public abstract ArchiveExecutionJob.Data.Builder archiveId(String archiveId);

            @JsonProperty(FIELD_ARCHIVE_METADATA)
            public abstract ArchiveExecutionJob.Data.Builder archiveMetadata(IndexArchiveMetadata archiveMetadata);

            @JsonProperty(FIELD_ARCHIVE_ACTION)
            public abstract ArchiveExecutionJob.Data.Builder archiveAction(ArchiveExecutionJob.Action action);

            abstract ArchiveExecutionJob.Data autoBuild();

            public ArchiveExecutionJob.Data build() {
                type(TYPE_NAME);
                return autoBuild();
            }
        }
    }
}
