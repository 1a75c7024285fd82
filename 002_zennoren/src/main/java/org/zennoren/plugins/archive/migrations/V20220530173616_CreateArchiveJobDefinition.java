/*
 * Makes sure the scheduler has a job definition for archive restore executions. upgrade asks
 * ArchivingJobHandler for the definitions already present for the ARCHIVE_RESTORE action. Only
 * when that list is empty does it save a new definition whose config carries that action.
 */
package org.zennoren.plugins.archive.migrations;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;
import java.util.List;

import org.zennoren.plugins.archive.job.ArchiveExecutionJob;
import org.zennoren.plugins.archive.job.ArchivingJobHandler;
import org.zennoren.scheduler.DBJobDefinitionService;
import org.zennoren.scheduler.JobDefinitionDto;
import org.graylog2.migrations.Migration;

public class V20220530173616_CreateArchiveJobDefinition extends Migration {
    private final DBJobDefinitionService dbJobDefinitionService;
    private final ArchivingJobHandler archivingJobHandler;

    @Inject
    public V20220530173616_CreateArchiveJobDefinition(
            DBJobDefinitionService dbJobDefinitionService,
            ArchivingJobHandler archivingJobHandler ) {
        this.dbJobDefinitionService = dbJobDefinitionService;
        this.archivingJobHandler = archivingJobHandler;
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2022-05-30T17:38:08Z");
    }

    @Override
    public void upgrade() {
        // The lookup is keyed by action alone, so any existing restore definition counts, whatever
        // its title.
        List<JobDefinitionDto> restoreDefinition = archivingJobHandler.getJobDefinitionForAction(ArchiveExecutionJob.Action.ARCHIVE_RESTORE);

        // One or more existing definitions are left untouched and nothing is saved, which keeps
        // reruns from adding duplicates.
        if (!restoreDefinition.isEmpty()) return;

        // Title and description are fixed labels; the config's archiveAction is the same
        // ARCHIVE_RESTORE value used for the lookup above.
        dbJobDefinitionService.save(JobDefinitionDto.builder()
                .title("Archive Restore Execution Job")
                .description("Executes archive restore jobs")
                .config(ArchiveExecutionJob.Config.builder()
                        .archiveAction(ArchiveExecutionJob.Action.ARCHIVE_RESTORE)
                        .build())
                .build());
    }
}
