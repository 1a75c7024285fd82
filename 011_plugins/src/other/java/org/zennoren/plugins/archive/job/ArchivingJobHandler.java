/*
 * Creates, finds, cancels and acknowledges scheduler triggers for archiving work: archive
 * execution jobs and data warehouse restore and deletion jobs. Every lookup, cancel and
 * acknowledge combines ANDed MongoDB filters: an optional trigger id, the three archiving data
 * types, and a job-definition filter built from the caller's permissions by getPermittedJobs. Both
 * that filter and restore creation need exactly one stored archive-execution definition with the
 * ARCHIVE_RESTORE action, so a missing or duplicated definition makes them throw
 * IllegalArgumentException. The class keeps no state beyond the injected services.
 */
package org.zennoren.plugins.archive.job;

import com.google.common.base.Preconditions;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.zennoren.plugins.archive.capabilities.ArchiveSchedulerCapabilities;
import org.zennoren.plugins.archive.metadata.IndexArchiveMetadata;
import org.zennoren.plugins.datawarehouse.archive.DataWarehouseDeletionJob;
import org.zennoren.plugins.datawarehouse.archive.DataWarehouseRestoreJob;
import org.zennoren.scheduler.DBJobDefinitionService;
import org.zennoren.scheduler.DBJobTriggerService;
import org.zennoren.scheduler.JobDefinitionDto;
import org.zennoren.scheduler.JobTriggerDto;
import org.zennoren.scheduler.JobTriggerStatus;
import org.zennoren.scheduler.schedule.OnceJobSchedule;
import org.graylog2.shared.utilities.StringUtils;
import org.mongojack.DBQuery;
import org.mongojack.DBQuery.Query;

public class ArchivingJobHandler {
    private final DBJobDefinitionService jobDefinitionService;
    private final DBJobTriggerService jobTriggerService;
    private final ArchiveSchedulerCapabilities jobCapabilities;

    @Inject
    public ArchivingJobHandler(DBJobDefinitionService jobDefinitionService,
                               DBJobTriggerService jobTriggerService,
                               ArchiveSchedulerCapabilities jobCapabilities) {
        this.jobDefinitionService = jobDefinitionService;
        this.jobTriggerService = jobTriggerService;
        this.jobCapabilities = jobCapabilities;
    }

    /**
     * Zero or several matches each fail a checkArgument with IllegalArgumentException.
     * getPermittedJobs calls this too, so listing, fetching, cancelling and acknowledging also
     * fail when the restore definition is absent or duplicated.
     */
    private JobDefinitionDto getArchiveRestoreJobDefinition() {
        final List<JobDefinitionDto> definitions = getJobDefinitionForAction(ArchiveExecutionJob.Action.ARCHIVE_RESTORE);
        Preconditions.checkArgument(definitions.size() > 0, "No JobDefinition for archiving restore action found!");
        Preconditions.checkArgument(definitions.size() == 1, "More than one JobDefinition for archiving restore action found!");
        return definitions.get(0);
    }

    public List<JobDefinitionDto> getJobDefinitionForAction(ArchiveExecutionJob.Action archiveAction) {

        // The dotted path "config.type" lets the query match a field nested inside the stored
        // definition's config document.
        final String typeField = StringUtils.f("%s.%s", "config", "type");
        final String actionField = StringUtils.f("%s.%s", "config", "archive_action");

        // Both conditions must hold: type "archive-execution-v1" and the requested archive_action.
        // The returned list may be empty or hold several entries; only
        // getArchiveRestoreJobDefinition enforces exactly one.
        final List<JobDefinitionDto> definitions = jobDefinitionService.getByQuery(DBQuery.and(
                DBQuery.is(typeField, "archive-execution-v1"),
                DBQuery.is(actionField, archiveAction)
        ));

        return definitions;
    }

    public JobTriggerDto createRestoreJob(String archiveId, String archiveBackendId, IndexArchiveMetadata metadata) {

        final JobDefinitionDto jobDefinition = getArchiveRestoreJobDefinition();
        // The trigger points at the single restore definition, takes its constraints from the
        // scheduler capabilities and runs once. Its data carries the backend id, archive id,
        // metadata and the ARCHIVE_RESTORE action, in the order Data.create takes them.
        final JobTriggerDto trigger = JobTriggerDto.builder()
                .jobDefinitionType("archive-execution-v1")
                .jobDefinitionId(Objects.requireNonNull(jobDefinition.id(), "Job definition ID cannot be null"))
                .constraints(jobCapabilities.getJobConstraints())
                .data(ArchiveExecutionJob.Data.create(archiveBackendId, archiveId, metadata, ArchiveExecutionJob.Action.ARCHIVE_RESTORE))
                .schedule(OnceJobSchedule.create())
                .build();

        return jobTriggerService.create(trigger);
    }

    public Optional<JobTriggerDto> cancelJob(String triggerId, Set<String> archivingPermissions) {
        final var typeQuery = getPermittedJobs(archivingPermissions);
        // Because all three filters are ANDed, an id for a non-archiving trigger, or for a
        // definition the permissions don't cover, matches nothing.
        final Query query = DBQuery.and(
                DBQuery.is("_id", triggerId),
                archivingJobTypesQuery(),
                DBQuery.or(typeQuery.toArray(new org.mongojack.DBQuery.Query[0]))
        );
        return jobTriggerService.cancelTriggerByQuery(query);
    }

    public int acknowledgeJob(String triggerId, Set<String> archivingPermissions) {
        final var typeQuery = getPermittedJobs(archivingPermissions);
        // Acknowledging deletes the trigger, and only finished triggers qualify: COMPLETE,
        // CANCELLED or ERROR. A trigger in any other status isn't matched. The returned int is
        // deleteByQuery's count.
        final Query query = DBQuery.and(
                DBQuery.is("_id", triggerId),
                archivingJobTypesQuery(),
                DBQuery.in("status", JobTriggerStatus.COMPLETE, JobTriggerStatus.CANCELLED, JobTriggerStatus.ERROR),
                DBQuery.or(typeQuery.toArray(new org.mongojack.DBQuery.Query[0]))
        );
        return jobTriggerService.deleteByQuery(query);
    }

    /**
     * Returns a list of queries for the job types that can be accessed given the specified archiving permissions
     *
     * @param archivingPermissions the archiving permissions of the user
     * @return list of queries for the job types that can be accessed given the specified archiving permissions
     */
    private List<Query> getPermittedJobs(Set<String> archivingPermissions) {
        // The restore permission grants access to archive restore, data warehouse restore and deletion jobs
        var archiveRestoreJobId = getArchiveRestoreJobDefinition().id();
        // The data warehouse definition ids come from static definition instances, not from a
        // database lookup like the archive restore id.
        var restoreJobId = DataWarehouseRestoreJob.DEFINITION_INSTANCE.id();
        var deleteJobId = DataWarehouseDeletionJob.DEFINITION_INSTANCE.id();
        // Only "archive:restore" maps to a query. It covers archive restore plus data warehouse
        // restore and deletion. Any other permission, including "archive:create", is dropped; with
        // none left, the list holds one query that matches no job.
        final List<Query> permitted = archivingPermissions.stream()
                .map(permission -> {
                    // Example: {"archive:create", "archive:restore"} yields one query covering the
                    // three definition ids, while {"archive:create"} alone yields nothing here.
                    if (permission.equals("archive:restore")) {
                        return DBQuery.or(
                                DBQuery.is("job_definition_id", archiveRestoreJobId),
                                DBQuery.is("job_definition_id", restoreJobId),
                                DBQuery.is("job_definition_id", deleteJobId));
                    }
                    return null;
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        // Callers spread this list into DBQuery.or, so it always holds at least one clause; the
        // empty "in" then makes the whole AND match no trigger.
        return permitted.isEmpty() ? List.of(DBQuery.in("job_definition_id", List.of())) : permitted;
    }

    public List<JobTriggerDto> listArchiveTriggers(Set<String> archivingPermissions) {
        final var typeQuery = getPermittedJobs(archivingPermissions);

        // Unlike the single-trigger methods, this query has no id filter, so it returns every
        // archiving trigger the permissions cover.
        final Query query = DBQuery.and(
                archivingJobTypesQuery(),
                DBQuery.or(typeQuery.toArray(new org.mongojack.DBQuery.Query[0]))
        );

        return jobTriggerService.findByQuery(query);
    }

    /**
     * Get the trigger specified by the id if it's an archiving trigger the given permissions grant access to.
     * Return an empty optional otherwise.
     *
     * @param archivingPermissions the archiving permissions of the user
     * @param jobId the trigger id
     * @return the archiving trigger, or an empty optional
     */
    public Optional<JobTriggerDto> getArchivingTrigger(Set<String> archivingPermissions, String jobId) {
        final var typeQuery = getPermittedJobs(archivingPermissions);
        final DBQuery.Query query = DBQuery.and(
                archivingJobTypesQuery(),
                DBQuery.is("_id", jobId),
                DBQuery.or(typeQuery.toArray(new org.mongojack.DBQuery.Query[0]))
        );

        // The filter includes "_id", so at most one trigger is expected; findFirst turns the list
        // into an Optional.
        return jobTriggerService.findByQuery(query).stream().findFirst();
    }

    private static Query archivingJobTypesQuery() {
        // These are the data type tags of the three archiving trigger kinds. A trigger must carry
        // one of them, and must also pass the permission filter.
        return DBQuery.or(
                DBQuery.is("data.type", "archive-execution-v1"),
                DBQuery.is("data.type", "data-warehouse-restore-v1"),
                DBQuery.is("data.type", "data-warehouse-delete-v1")
        );
    }
}
