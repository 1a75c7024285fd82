/*
 * Connects archiving jobs to the scheduler's REST job handling. For each request it works out
 * which of five archiving permissions the user holds and passes that set to ArchivingJobHandler.
 * listAllJobs and getJob return empty results straight away when the user holds none, so no query
 * runs. cancelJob and acknowledgeJob pass even an empty set through, where it becomes a filter
 * that matches nothing. getTriggerDetails picks a formatter from the trigger data's concrete class
 * and builds description, info and system job name text.
 */
package org.zennoren.plugins.archive.job;

import com.google.common.collect.ImmutableList;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.zennoren.plugins.archive.metadata.IndexArchiveMetadata;
import org.zennoren.plugins.datalake.DataLakeService;
import org.zennoren.plugins.datalake.archive.DataLakeDeletionJob;
import org.zennoren.plugins.datalake.archive.DataLakeOptimizeJob;
import org.zennoren.plugins.datalake.archive.DataLakeRetrievalJob;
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
        // Returning early here also skips the restore definition lookup inside the handler, so a
        // user without archiving rights never sees its exception.
        if (archivingPermissions.isEmpty()) {
            return ImmutableList.of();
        }
        return archivingJobHandler.listArchiveTriggers(archivingPermissions);
    }

    @Override
    public Optional<JobTriggerDto> getJob(UserContext userContext, String jobId) {
        final Set<String> archivingPermissions = getArchivingPermissions(userContext);
        if (archivingPermissions.isEmpty()) {
            return Optional.empty();
        }
        return archivingJobHandler.getArchivingTrigger(archivingPermissions, jobId);
    }

    @Override
    public Optional<JobTriggerDto> cancelJob(UserContext userContext, String jobId) {
        // There is no early return here, unlike in listAllJobs. An empty set still reaches the
        // handler, whose match-nothing filter stops any cancellation, but the restore definition
        // lookup still runs and can throw.
        final Set<String> archivingPermissions = getArchivingPermissions(userContext);
        return archivingJobHandler.cancelJob(jobId, archivingPermissions);
    }

    @Override
    public int acknowledgeJob(UserContext userContext, String jobId) {
        final Set<String> archivingPermissions = getArchivingPermissions(userContext);
        return archivingJobHandler.acknowledgeJob(jobId, archivingPermissions);
    }

    @Override
    public JobTriggerDetails getTriggerDetails(JobTriggerDto trigger) {
        // A trigger with no data counts as an error rather than an unknown job.
        final JobTriggerData triggerData = trigger.data().orElseThrow(() -> new RuntimeException("Archiving Trigger without Data"));
        if (triggerData instanceof ArchiveExecutionJob.Data) {
            return getArchiveExecutionDetails(trigger, (ArchiveExecutionJob.Data) triggerData);
        } else if (triggerData instanceof DataLakeRetrievalJob.Data) {
            return getDataLakeRetrievalDetails(trigger, (DataLakeRetrievalJob.Data) triggerData);
        } else if (triggerData instanceof DataLakeDeletionJob.Data) {
            return getDataLakeDeletionDetails(trigger, (DataLakeDeletionJob.Data) triggerData);
        } else if (triggerData instanceof DataLakeOptimizeJob.Data) {
            return getDataLakeOptimizeDetails(trigger, (DataLakeOptimizeJob.Data) triggerData);
        }

        // Data of any other class falls through to generic details with empty info and the name
        // "unknown".
        return JobTriggerDetails.create("", "Unknown job", "unknown", true);
    }

    private JobTriggerDetails getArchiveExecutionDetails(JobTriggerDto trigger, ArchiveExecutionJob.Data archiveData) {
        IndexArchiveMetadata metadata = archiveData.archiveMetadata();
        String description = StringUtils.f("Archive %s Job", archiveData.archiveAction());
        String info = "";
        String systemJobName = "unknown";
        // Only the create and restore actions set a system job name. Any other action keeps
        // "unknown", and only restore fills in info.
        switch (archiveData.archiveAction()) {
            case ARCHIVE_CREATE -> {
                systemJobName = "org.zennoren.plugins.archive.job.ArchiveCreateSystemJob";
            }
            case ARCHIVE_RESTORE -> {
                systemJobName = "org.zennoren.plugins.archive.job.ArchiveRestoreSystemJob";
                // Only COMPLETE uses the past tense, so ERROR or CANCELLED triggers still read
                // "Restoring". For 1200 documents in index idx_1 a completed trigger gives
                // "Restored 1200 documents from archived index: idx_1".
                String verb = trigger.status().equals(JobTriggerStatus.COMPLETE) ? "Restored" : "Restoring";
                info = StringUtils.f("%s %d documents from archived index: %s", verb, metadata.documentCount(), metadata.indexName());
            }
        }
        return JobTriggerDetails.create(info, description, systemJobName, true);
    }

    private JobTriggerDetails getDataLakeRetrievalDetails(JobTriggerDto trigger, DataLakeRetrievalJob.Data archiveData) {
        String description = "Data Lake Retrieval Job for <%s>".formatted(archiveData.name());
        String systemJobName = DataLakeRetrievalJob.class.getName();
        String verb = trigger.status().equals(JobTriggerStatus.COMPLETE) ? "Retrieved" : "Retrieving";
        String info = "%s data from Data Lake for <%s>, covering the period <%s to %s>.".formatted(
                verb,
                archiveData.name(),
                archiveData.timestampFrom(),
                archiveData.timestampTo());
        return JobTriggerDetails.create(info, description, systemJobName, true);
    }

    private JobTriggerDetails getDataLakeDeletionDetails(JobTriggerDto trigger, DataLakeDeletionJob.Data archiveData) {
        // The list is formatted through its toString, so two identifiers a and b appear as "<[a,
        // b]>".
        List<String> tableIdentifiers = DataLakeService.getShortenedTableIdentifiers(archiveData.tableIdentifiers());
        String description = "Data Lake Deletion Job for indices <%s>".formatted(tableIdentifiers);
        String systemJobName = DataLakeDeletionJob.class.getName();
        String verb = trigger.status().equals(JobTriggerStatus.COMPLETE) ? "Deleted" : "Deleting";
        String info = "%s data for Data Lake archives <%s>".formatted(verb, tableIdentifiers);
        return JobTriggerDetails.create(info, description, systemJobName, true);
    }

    private JobTriggerDetails getDataLakeOptimizeDetails(JobTriggerDto trigger, DataLakeOptimizeJob.Data data) {
        // Defaults to all streams and is replaced only when the data names a stream id.
        String description = "Data Lake Optimize Job action <%s> running for all streams".formatted(data.action());
        if (data.streamId().isPresent()) {
            description = "Data Lake Optimize Job action <%s> running for stream <%s>".formatted(data.action(), data.streamId().get());
        }
        String verb = trigger.status().equals(JobTriggerStatus.COMPLETE) ? "Optimized" : "Optimizing";
        return JobTriggerDetails.create(
                "%s data for Data Lake archives".formatted(verb),
                description,
                DataLakeOptimizeJob.class.getName(),
                true);
    }

    private Set<String> getArchivingPermissions(UserContext userContext) {
        // "archive:create" counts toward the emptiness checks above, but the handler has no filter
        // for it. A user holding only that permission therefore passes the check and then matches
        // no triggers.
        Set<String> permissions = Set.of("archive:create", "archive:restore", "data_lake_archive:restore", "data_lake_archive:delete", "data_lake_archive:optimize");
        return permissions.stream()
                .filter(userContext::isPermitted)
                .collect(Collectors.toSet());
    }
}
