/*
 * Runs periodically to keep stored report files under a configured total size and to drop the
 * matching history entries. execute asks FileService to reduce files keyed by report_id to the
 * maximum history size and deletes history records for the assets it removed. It then returns the
 * next fire time from the trigger's schedule, falling back to the scheduler's default next
 * execution when the schedule yields none. The size limit is read once, when the job is
 * constructed.
 */
package org.zennoren.plugins.report.scheduler;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.auto.value.AutoValue;

import jakarta.inject.Inject;

import java.util.Set;

import org.zennoren.plugins.files.FileService;
import org.zennoren.plugins.report.configuration.ReportingConfigService;
import org.zennoren.plugins.report.configuration.ReportingSystemConfiguration;
import org.zennoren.plugins.report.history.ReportHistoryService;
import org.zennoren.scheduler.Job;
import org.zennoren.scheduler.JobDefinitionConfig;
import org.zennoren.scheduler.JobDefinitionDto;
import org.zennoren.scheduler.JobExecutionContext;
import org.zennoren.scheduler.JobExecutionException;
import org.zennoren.scheduler.JobScheduleStrategies;
import org.zennoren.scheduler.JobTriggerUpdate;

public class ReportHistoryCleanupJob implements Job {
    public static final String TYPE_NAME = "report-history-cleanup-v1";
    /**
     * Fixed id, so DEFINITION_INSTANCE has the same identity every time it is built.
     */
    public static final String JOB_ID = "662a07ad68699718ec07b166";
    public static final JobDefinitionDto DEFINITION_INSTANCE = JobDefinitionDto.builder()
            .id(JOB_ID)
            .title("Report History Cleanup")
            .description("Runs periodically to check if report history exceeds configured threshold and cleans up if necessary.")
            .config(ReportHistoryCleanupJob.Config.empty())
            .build();

    private final ReportingSystemConfiguration config;
    private final JobScheduleStrategies jobScheduleStrategies;
    private final FileService fileService;
    private final ReportHistoryService reportHistoryService;

    public interface Factory extends Job.Factory<ReportHistoryCleanupJob> {
        @Override
        ReportHistoryCleanupJob create(JobDefinitionDto jobDefinition);
    }

    @Inject
    public ReportHistoryCleanupJob(FileService fileService, ReportHistoryService reportHistoryService,
                                   ReportingConfigService reportingConfigService, JobScheduleStrategies jobScheduleStrategies) {
        this.fileService = fileService;
        this.reportHistoryService = reportHistoryService;
        // Read once here; a changed maximum history size is seen only by job instances created
        // afterwards.
        this.config = reportingConfigService.read();
        this.jobScheduleStrategies = jobScheduleStrategies;
    }

    @Override
    public JobTriggerUpdate execute(JobExecutionContext ctx) throws JobExecutionException {
        // report_id is the metadata key ReportRenderJob sets on every saved report file; history
        // entries of the files removed here are then deleted.
        final var removedFiles = fileService.reduceToTotalSize(Set.of("report_id"), config.maximumHistorySize());
        reportHistoryService.deleteByAssetIds(removedFiles);

        // nextFutureTime works from the trigger's schedule; when it returns empty, the generic
        // scheduleNextExecution update is used instead.
        return jobScheduleStrategies.nextFutureTime(ctx.trigger())
                .map(JobTriggerUpdate::withNextTime)
                .orElseGet(() -> ctx.jobTriggerUpdates().scheduleNextExecution());
    }

    @JsonTypeName(TYPE_NAME)
    @AutoValue
    public static abstract class Config implements JobDefinitionConfig {
        /**
         * The config carries only its type, which Jackson supplies from the type property.
         */
        @JsonCreator
        public static ReportHistoryCleanupJob.Config create(@JsonProperty("type") String type) {
            return new AutoValue_ReportHistoryCleanupJob_Config(type);
        }

        public static ReportHistoryCleanupJob.Config empty() {
            return ReportHistoryCleanupJob.Config.create(ReportHistoryCleanupJob.TYPE_NAME);
        }
    }
}
