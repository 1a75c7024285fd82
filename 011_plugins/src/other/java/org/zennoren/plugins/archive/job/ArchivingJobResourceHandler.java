/*
 * Plugs the archiving jobs into the scheduler's generic job REST handling. It derives the user's
 * archiving permissions from the UserContext and passes them to ArchivingJobHandler, which runs
 * the queries. It also renders a description, an info line and a system job name for each kind of
 * trigger data. Listing and single lookups return empty results early when the user has neither
 * permission; cancel and acknowledge always call the handler.
 */
package org.zennoren.plugins.archive.job;

import com.google.common.collect.ImmutableList;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.zennoren.plugins.archive.metadata.IndexArchiveMetadata;
import org.zennoren.plugins.datawarehouse.DataWarehouseService;
import org.zennoren.plugins.datawarehouse.archive.DataWarehouseDeletionJob;
import org.zennoren.plugins.datawarehouse.archive.DataWarehouseRestoreJob;
import org.zennoren.scheduler.JobTriggerData;
import org.zennoren.scheduler.JobTriggerDto;
import org.zennoren.scheduler.JobTriggerStatus;
import org.zennoren.scheduler.rest.JobResourceHandler;
import org.zennoren.scheduler.rest.JobTriggerDetails;
import org.zennoren.security.UserContext;
import org.graylog2.shared.utilities.StringUtils;

public class ArchivingJobResourceHandler implements JobResourceHandler {

    private final ArchivingJobHandler archivingJobHandler;

    @Inject
    public ArchivingJobResourceHandler(ArchivingJobHandler archivingJobHandler) {
        this.archivingJobHandler = archivingJobHandler;
    }

    @Override
    public List<JobTriggerDto> listAllJobs(UserContext userContext) {
        final Set<String> archivingPermissions = getArchivingPermissions(userContext);
        // Returning early skips the handler entirely, including its restore-definition lookup,
        // which would throw if that definition were missing.
        if (archivingPermissions.isEmpty()){
            return ImmutableList.of();
        }
        return archivingJobHandler.listArchiveTriggers(archivingPermissions);
    }

    @Override
    public Optional<JobTriggerDto> getJob(UserContext userContext, String jobId) {
        final Set<String> archivingPermissions = getArchivingPermissions(userContext);
        if (archivingPermissions.isEmpty()){
            return Optional.empty();
        }
        return archivingJobHandler.getArchivingTrigger(archivingPermissions, jobId);
    }

    @Override
    public Optional<JobTriggerDto> cancelJob(UserContext userContext, String jobId) {
        // There is no early return here. With no permissions, the handler's filter matches no
        // trigger, but the restore-definition lookup still runs.
        return archivingJobHandler.cancelJob(jobId, getArchivingPermissions(userContext));
    }

    @Override
    public int acknowledgeJob(UserContext userContext, String jobId) {
        return archivingJobHandler.acknowledgeJob(jobId, getArchivingPermissions(userContext));
    }

    @Override
    public JobTriggerDetails getTriggerDetails(JobTriggerDto jobTriggerDto) {
        // A trigger with no data counts as an error and throws a RuntimeException rather than
        // producing placeholder details.
        final JobTriggerData triggerData = jobTriggerDto.data().orElseThrow(() -> new RuntimeException("Archiving Trigger without Data"));

        // Pattern-matching instanceof picks the renderer by data class. Any other data type falls
        // through to the generic "Unknown job" details.
        if (triggerData instanceof ArchiveExecutionJob.Data data) {
            return getArchiveExecutionDetails(jobTriggerDto, data);
        } else if (triggerData instanceof DataWarehouseRestoreJob.Data data) {
            return getDataWarehouseRestoreDetails(jobTriggerDto, data);
        } else if (triggerData instanceof DataWarehouseDeletionJob.Data data) {
            return getDataWarehouseDeletionDetails(jobTriggerDto, data);
        }

        return JobTriggerDetails.create("", "Unknown job", "unknown", true);
    }

    private JobTriggerDetails getArchiveExecutionDetails(JobTriggerDto jobTriggerDto, ArchiveExecutionJob.Data archiveData) {
        final IndexArchiveMetadata metadata = archiveData.archiveMetadata();

        final String description = StringUtils.f("Archive %s Job", archiveData.archiveAction());
        String info = "";
        String systemJobName = "unknown";

        // Only the two listed actions set a system job name. ARCHIVE_CREATE leaves info empty; any
        // other action keeps "unknown" and empty info.
        switch (archiveData.archiveAction()) {
            case ARCHIVE_CREATE -> systemJobName = "org.zennoren.plugins.archive.job.ArchiveCreateSystemJob";
            case ARCHIVE_RESTORE -> {
                systemJobName = "org.zennoren.plugins.archive.job.ArchiveRestoreSystemJob";

                // Example: status COMPLETE with 1200 documents from index "idx_5" gives "Restored
                // 1200 documents from archived index: idx_5". Every other status, including ERROR
                // and CANCELLED, says "Restoring".
                final String verb = jobTriggerDto.status().equals(JobTriggerStatus.COMPLETE) ? "Restored" : "Restoring";
                info = StringUtils.f("%s %d documents from archived index: %s", verb, metadata.documentCount(), metadata.indexName());
            }
        }

        return JobTriggerDetails.create(info, description, systemJobName, true);
    }

    private JobTriggerDetails getDataWarehouseRestoreDetails(JobTriggerDto jobTriggerDto, DataWarehouseRestoreJob.Data archiveData) {
        // The archive is shown as name/id inside angle brackets.
        final String description = "Data Warehouse Restore Job for archive <%s/%s>".formatted(archiveData.archiveName(), archiveData.archiveId());
        final String systemJobName = DataWarehouseRestoreJob.class.getName();

        // As with archive restore, only COMPLETE gives the past tense; every other status gives
        // "Restoring".
        final String verb = jobTriggerDto.status().equals(JobTriggerStatus.COMPLETE) ? "Restored" : "Restoring";
        final String info = "%s data for data warehouse archive <%s/%s> from %s to %s".formatted(verb, archiveData.archiveName(), archiveData.archiveId(),
                archiveData.timestampFrom(), archiveData.timestampTo());

        return JobTriggerDetails.create(info, description, systemJobName, true);
    }

    private JobTriggerDetails getDataWarehouseDeletionDetails(JobTriggerDto jobTriggerDto, DataWarehouseDeletionJob.Data archiveData) {
        // The identifiers are formatted through List's string form, so two tables a and b appear
        // as "<[a, b]>".
        final List<String> tableIdentifiers = DataWarehouseService.getShortenedTableIdentifiers(archiveData.tableIdentifiers());
        final String description = "Data Warehouse Deletion Job for indices <%s>".formatted(tableIdentifiers);
        final String systemJobName = DataWarehouseDeletionJob.class.getName();

        final String verb = jobTriggerDto.status().equals(JobTriggerStatus.COMPLETE) ? "Deleted" : "Deleting";
        final String info = "%s data for data warehouse archives <%s>".formatted(verb, tableIdentifiers);

        return JobTriggerDetails.create(info, description, systemJobName, true);
    }

    /**
     * Only these two permission strings are checked, so the set holds zero, one or both. A user
     * holding only "archive:create" passes the emptiness checks, but the handler maps that
     * permission to no jobs.
     */
    private Set<String> getArchivingPermissions(UserContext userContext) {
        return Stream.of("archive:create", "archive:restore")
                .filter(userContext::isPermitted)
                .collect(Collectors.toSet());
    }
}
