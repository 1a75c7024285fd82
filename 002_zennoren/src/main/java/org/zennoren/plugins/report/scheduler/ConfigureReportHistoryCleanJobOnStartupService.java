/*
 * Guava idle service. On startup it creates the report history cleanup job definition and its cron
 * trigger, each only when it is missing. The two checks are independent, so a definition saved
 * earlier without a trigger gets its trigger on the next start. A trigger is built without times,
 * then copied through its builder to receive the first future fire time.
 */
package org.zennoren.plugins.report.scheduler;

import com.google.common.util.concurrent.AbstractIdleService;

import jakarta.inject.Inject;

import org.zennoren.scheduler.DBJobDefinitionService;
import org.zennoren.scheduler.DBJobTriggerService;
import org.zennoren.scheduler.JobTriggerDto;
import org.zennoren.scheduler.JobScheduleStrategies;
import org.zennoren.scheduler.schedule.CronJobSchedule;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * On startup, makes sure the report history cleanup job definition exists under its fixed id and
 * has one trigger, which runs it every hour.
 */
public class ConfigureReportHistoryCleanJobOnStartupService extends AbstractIdleService {
    private static final Logger LOG = LoggerFactory.getLogger(ConfigureReportHistoryCleanJobOnStartupService.class);
    /**
     * Six cron fields: seconds, minutes, hours, day of month, month, day of week. "0 0 *" fires at
     * minute 0 of every hour.
     */
    static final String CLEANUP_CRON_EXPRESSION = "0 0 * * * ?";

    private final DBJobDefinitionService jobDefinitionService;
    private final DBJobTriggerService jobTriggerService;
    private final JobScheduleStrategies jobScheduleStrategies;

    @Inject
    public ConfigureReportHistoryCleanJobOnStartupService(DBJobDefinitionService jobDefinitionService,
                                                          DBJobTriggerService jobTriggerService,
                                                          JobScheduleStrategies jobScheduleStrategies) {
        this.jobDefinitionService = jobDefinitionService;
        this.jobTriggerService = jobTriggerService;
        this.jobScheduleStrategies = jobScheduleStrategies;
    }

    @Override
    protected void startUp() {
        // Looked up by the fixed job id, so later starts reuse the stored definition instead of
        // adding another.
        if (jobDefinitionService.get(ReportHistoryCleanupJob.JOB_ID).isEmpty()) {
            jobDefinitionService.save(ReportHistoryCleanupJob.DEFINITION_INSTANCE);
        }
        // Any existing trigger for this job counts, whatever its schedule, so a changed cron
        // expression does not replace a trigger that is already stored.
        if (jobTriggerService.getForJob(ReportHistoryCleanupJob.JOB_ID).isEmpty()) {
            final JobTriggerDto trigger = JobTriggerDto.builder()
                    .jobDefinitionId(ReportHistoryCleanupJob.JOB_ID)
                    .jobDefinitionType(ReportHistoryCleanupJob.TYPE_NAME)
                    .schedule(CronJobSchedule.create(CLEANUP_CRON_EXPRESSION, null))
                    .build();
            // The first trigger only carries the schedule that nextFutureTime needs. Its builder
            // copy then receives the computed times.
            final JobTriggerDto.Builder scheduled = trigger.toBuilder();
            // When no next time is found, the trigger is created without the start and next times
            // set here.
            jobScheduleStrategies.nextFutureTime(trigger).ifPresent(next -> scheduled.startTime(next).nextTime(next));
            jobTriggerService.create(scheduled.build());
            LOG.debug("Created the trigger of the report history cleanup job.");
        }
    }

    /**
     * Nothing to release; the definition and trigger remain stored.
     */
    @Override
    protected void shutDown() {
    }
}
