/*
 * Queries and creates scheduler job definitions and triggers for archiving work, and limits each
 * lookup to what a caller's permissions allow. createRestoreJob looks up the single restore job
 * definition and stores a one-time trigger that carries restore data. The cancel, acknowledge,
 * list and get methods each combine three filters with AND: an optional trigger id, the archiving
 * data.type filter, and an OR of the job_definition_id filters that getPermittedJobs builds.
 * getPermittedJobs looks up the restore definition on every call. Because of that, these four
 * methods throw unless exactly one such definition exists, even when the caller lacks restore
 * permission.
 */
package org.zennoren.plugins.archive.job;

import com.google.common.base.Preconditions;
import com.mongodb.client.model.Filters;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.bson.conversions.Bson;
import org.zennoren.plugins.archive.capabilities.ArchiveRestoreSchedulerCapabilities;
import org.zennoren.plugins.archive.metadata.IndexArchiveMetadata;
import org.zennoren.plugins.datalake.archive.DataLakeDeletionJob;
import org.zennoren.plugins.datalake.archive.DataLakeOptimizeJob;
import org.zennoren.plugins.datalake.archive.DataLakeRetrievalJob;
import org.zennoren.scheduler.DBJobDefinitionService;
import org.zennoren.scheduler.DBJobTriggerService;
import org.zennoren.scheduler.JobDefinitionDto;
import org.zennoren.scheduler.JobTriggerDto;
import org.zennoren.scheduler.JobTriggerStatus;
import org.zennoren.scheduler.schedule.OnceJobSchedule;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.shared.utilities.StringUtils;

public class ArchivingJobHandler {

    private final DBJobDefinitionService jobDefinitionService;
    private final DBJobTriggerService jobTriggerService;
    private final ArchiveRestoreSchedulerCapabilities jobCapabilities;

    @Inject
    public ArchivingJobHandler(
            final DBJobDefinitionService jobDefinitionService,
            final DBJobTriggerService jobTriggerService,
            final ArchiveRestoreSchedulerCapabilities jobCapabilities) {
        this.jobDefinitionService = jobDefinitionService;
        this.jobTriggerService = jobTriggerService;
        this.jobCapabilities = jobCapabilities;
    }

    /**
     * Requires exactly one matching definition. Zero matches and two or more matches each throw an
     * IllegalArgumentException with its own message.
     */
    private JobDefinitionDto getArchiveRestoreJobDefinition() {
        List<JobDefinitionDto> jobDefinitions = getJobDefinitionForAction(ArchiveExecutionJob.Action.ARCHIVE_RESTORE);
        Preconditions.checkArgument(!jobDefinitions.isEmpty(), "No JobDefinition for archiving restore action found!");
        Preconditions.checkArgument(jobDefinitions.size() == 1, "More than one JobDefinition for archiving restore action found!");
        return jobDefinitions.get(0);
    }

    public List<JobDefinitionDto> getJobDefinitionForAction(ArchiveExecutionJob.Action archiveAction) {
        // Dotted paths reach into the definition's nested config document, giving "config.type"
        // and "config." plus the action field name.
        final String typeField = StringUtils.f("%s.%s", "config", "type");
        final String actionField = StringUtils.f("%s.%s", "config", ArchiveExecutionJob.FIELD_ARCHIVE_ACTION);
        // A definition must match both the job type and the action. The list is empty when none
        // does, and that case is left to callers.
        return jobDefinitionService.getByQuery(Filters.and(
                Filters.eq(typeField, ArchiveExecutionJob.TYPE_NAME),
                Filters.eq(actionField, archiveAction)));
    }

    /**
     * The trigger takes its scheduling constraints from the capabilities object and runs once. Its
     * data records the restore action, so getTriggerDetails later renders it as a restore.
     */
    public JobTriggerDto createRestoreJob(String archiveId, String archiveBackendId, IndexArchiveMetadata metadata) {
        JobDefinitionDto jobDefinition = getArchiveRestoreJobDefinition();
        JobTriggerDto trigger = JobTriggerDto.builder()
                .jobDefinitionType(ArchiveExecutionJob.TYPE_NAME)
                .jobDefinitionId(Objects.requireNonNull(jobDefinition.id(), "Job definition ID cannot be null"))
                .constraints(jobCapabilities.getJobConstraints())
                .data(
                        ArchiveExecutionJob.Data.create(archiveBackendId, archiveId, metadata, ArchiveExecutionJob.Action.ARCHIVE_RESTORE))
                .schedule(OnceJobSchedule.create())
                .build();
        // Returns whatever the trigger service gives back from storing the trigger, not the
        // locally built object.
        return jobTriggerService.create(trigger);
    }

    /**
     * A trigger is cancelled only if it matches the id, has an archiving data type and belongs to
     * a definition the permissions allow. Any mismatch leaves the query with nothing to match.
     */
    public Optional<JobTriggerDto> cancelJob(String triggerId, Set<String> archivingPermissions) {
        var typeQuery = getPermittedJobs(archivingPermissions);
        var query = Filters.and(
                MongoUtils.idEq(triggerId),
                archivingJobTypesQuery(),
                Filters.or(typeQuery.toArray(new Bson[0])));
        return jobTriggerService.cancelTriggerByQuery(query);
    }

    /**
     * Deletes only triggers that have finished, meaning complete, cancelled or error, so a running
     * or queued trigger cannot be acknowledged away. The result is the count reported by
     * deleteByQuery.
     */
    public int acknowledgeJob(String triggerId, Set<String> archivingPermissions) {
        List<Bson> typeQuery = getPermittedJobs(archivingPermissions);
        var query = Filters.and(
                MongoUtils.idEq(triggerId),
                archivingJobTypesQuery(),
                Filters.in("status", JobTriggerStatus.COMPLETE, JobTriggerStatus.CANCELLED, JobTriggerStatus.ERROR),
                Filters.or(typeQuery.toArray(new Bson[0])));
        return jobTriggerService.deleteByQuery(query);
    }

    /**
     * Builds one filter per recognised permission. Any other permission string maps to null and is
     * dropped; with none recognised, the list holds one filter that matches no job.
     */
    private List<Bson> getPermittedJobs(Set<String> archivingPermissions) {
        // Looked up again on each call, which can throw before any permission is examined.
        String archiveRestoreJobId = getArchiveRestoreJobDefinition().id();
        String restoreJobId = DataLakeRetrievalJob.DEFINITION_INSTANCE.id();
        String deleteJobId = DataLakeDeletionJob.DEFINITION_INSTANCE.id();
        final String optimizeJobId = DataLakeOptimizeJob.DEFINITION_INSTANCE.id();
        final List<Bson> permitted = archivingPermissions.stream()
                .map(p -> switch (p) {
                    // An OR around a single eq matches the same documents as the eq alone.
                    case "archive:restore" -> Filters.or(Filters.eq("job_definition_id", archiveRestoreJobId));
                    case "data_lake_archive:restore" -> Filters.eq("job_definition_id", restoreJobId);
                    case "data_lake_archive:delete" -> Filters.eq("job_definition_id", deleteJobId);
                    case "data_lake_archive:optimize" -> Filters.eq("job_definition_id", optimizeJobId);
                    default -> null;
                })
                .filter(Objects::nonNull)
                .toList();
        // Callers spread this list into Filters.or, and MongoDB rejects an $or with no clauses, so
        // an always-empty $in stands in for it. For example, a set holding only "archive:create"
        // maps entirely to null and so yields that one filter.
        return permitted.isEmpty() ? List.of(Filters.in("job_definition_id", List.of())) : permitted;
    }

    public List<JobTriggerDto> listArchiveTriggers(Set<String> archivingPermissions) {
        var typeQuery = getPermittedJobs(archivingPermissions);
        var query = Filters.and(
                archivingJobTypesQuery(),
                Filters.or(typeQuery.toArray(new Bson[0])));
        // try-with-resources closes the underlying stream once toList has drained it.
        try (var stream = jobTriggerService.streamByQuery(query)) {
            return stream.toList();
        }
    }

    /**
     * @param jobId the MongoDB id of the trigger
     */
    public Optional<JobTriggerDto> getArchivingTrigger(Set<String> archivingPermissions, String jobId) {
        // Empty both when no trigger has this id and when the trigger exists but the permissions
        // exclude it, so callers cannot tell the two apart.
        var typeQuery = getPermittedJobs(archivingPermissions);
        var query = Filters.and(
                archivingJobTypesQuery(),
                MongoUtils.idEq(jobId),
                Filters.or(typeQuery.toArray(new Bson[0])));
        try (var stream = jobTriggerService.streamByQuery(query)) {
            return stream.findFirst();
        }
    }

    /**
     * Restricts matches to triggers whose data type is one of the four archiving job types,
     * independent of the permission filter.
     */
    private static Bson archivingJobTypesQuery() {
        return Filters.or(
                Filters.eq("data.type", ArchiveExecutionJob.TYPE_NAME),
                Filters.eq("data.type", DataLakeRetrievalJob.TYPE_NAME),
                Filters.eq("data.type", DataLakeDeletionJob.TYPE_NAME),
                Filters.eq("data.type", DataLakeOptimizeJob.TYPE_NAME));
    }
}
