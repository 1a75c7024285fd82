/*
 * Keeps the scheduler in line with a report. synchronizeScheduler first removes every trigger of
 * the report's job definition. Then, only while delivery is active and has configurations, it
 * reuses or creates the definition and adds one cron trigger per delivery configuration, starting
 * at the next fire time. removeSchedulerEntries deletes the triggers and then the definition.
 * Definitions are found through the report id stored in their config, so every method needs a
 * report that already has an id.
 */
package org.zennoren.plugins.report.api;

import jakarta.inject.Inject;

import java.util.Optional;

import org.zennoren.plugins.report.rest.requests.DeliveryConfiguration;
import org.zennoren.plugins.report.rest.requests.ReportFrequencyConfiguration;
import org.zennoren.plugins.report.scheduler.ReportDto;
import org.zennoren.plugins.report.scheduler.ReportExecutionJob;
import org.zennoren.scheduler.DBJobDefinitionService;
import org.zennoren.scheduler.DBJobTriggerService;
import org.zennoren.scheduler.JobDefinitionDto;
import org.zennoren.scheduler.JobScheduleStrategies;
import org.zennoren.scheduler.JobTriggerDto;
import org.zennoren.scheduler.schedule.CronJobSchedule;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The report's execution job definition is found by its report_id config field. Each delivery
 * configuration of an active delivery becomes one cron trigger of that definition.
 */
public class ReportSchedulingHandler implements ReportSchedulingService {
    private static final Logger LOG = LoggerFactory.getLogger(ReportSchedulingHandler.class);

    private final DBJobDefinitionService jobDefinitionService;
    private final DBJobTriggerService jobTriggerService;
    private final JobScheduleStrategies jobScheduleStrategies;

    @Inject
    public ReportSchedulingHandler(DBJobDefinitionService jobDefinitionService,
                                   DBJobTriggerService jobTriggerService,
                                   JobScheduleStrategies jobScheduleStrategies) {
        this.jobDefinitionService = jobDefinitionService;
        this.jobTriggerService = jobTriggerService;
        this.jobScheduleStrategies = jobScheduleStrategies;
    }

    @Override
    public void synchronizeScheduler(ReportConfiguration report) {
        if (report.id() == null) {
            // A report that is not stored yet has no scheduler entries and cannot be scheduled.
            LOG.warn("Report <{}> has no id, its delivery is not scheduled.", report.title());
            return;
        }
        final Optional<JobDefinitionDto> existing = findJobDefinition(report.id());
        // Triggers are removed before the delivery check, so a report whose delivery is switched
        // off or emptied ends with no triggers. Its job definition is kept for later reuse.
        existing.ifPresent(definition -> jobTriggerService.deleteByJobDefinitionId(definition.id()));

        // The method stops with no triggers in three cases: there is no delivery, delivery is
        // inactive, or the configuration list is empty.
        if (report.delivery() == null || !report.delivery().active() || report.delivery().deliveryConfiguration().isEmpty()) {
            return;
        }
        // Reusing the definition found by report_id keeps one definition per report. A new one is
        // saved only the first time delivery gets scheduled.
        final JobDefinitionDto definition = existing.orElseGet(() -> createJobDefinition(report));
        for (DeliveryConfiguration deliveryConfiguration : report.delivery().deliveryConfiguration()) {
            final ReportFrequencyConfiguration frequencyConfiguration = deliveryConfiguration.frequencyConfiguration();
            // Each trigger carries its own copy of this delivery's time-range override and
            // frequency. An absent time range is passed on as null.
            final ReportDto reportDto = ReportDto.builder()
                    .id(report.id())
                    .timerangeOverrideEnabled(frequencyConfiguration.overrideWidgetsTimerange())
                    .timerangeOverride(frequencyConfiguration.timerange().orElse(null))
                    .frequency(deliveryConfiguration.frequency())
                    .build();
            final JobTriggerDto trigger = JobTriggerDto.builder()
                    .jobDefinitionId(definition.id())
                    .jobDefinitionType(ReportExecutionJob.TYPE_NAME)
                    .schedule(CronJobSchedule.create(deliveryConfiguration.getCronExpression(),
                            frequencyConfiguration.timezone().orElse(null)))
                    .data(ReportExecutionJob.Data.forReport(reportDto))
                    .build();
            // The trigger is built first so the schedule strategies can work out its next fire
            // time from the cron schedule. The copy then gets that time as both start and next
            // time. If no future time is found, neither is set here.
            final JobTriggerDto.Builder scheduled = trigger.toBuilder();
            jobScheduleStrategies.nextFutureTime(trigger).ifPresent(next -> scheduled.startTime(next).nextTime(next));
            // The stored trigger is returned with its assigned id, which is what the debug line
            // logs.
            final JobTriggerDto created = jobTriggerService.create(scheduled.build());
            LOG.debug("Scheduled report <{}> with trigger <{}>, next run at {}", report.id(), created.id(), created.nextTime());
        }
    }

    @Override
    public void removeSchedulerEntries(String reportId) {
        // Removes triggers first and then the definition, so no trigger is left pointing at a
        // deleted definition. An unknown report id changes nothing.
        findJobDefinition(reportId).ifPresent(definition -> {
            jobTriggerService.deleteByJobDefinitionId(definition.id());
            jobDefinitionService.delete(definition.id());
        });
    }

    @Override
    public JobDefinitionDto createJobDefinition(ReportConfiguration report) {
        // A null description is stored as an empty string. The config stores report.id() so
        // findJobDefinition can locate this definition later.
        return jobDefinitionService.save(JobDefinitionDto.builder()
                .title(report.title())
                .description(report.description() == null ? "" : report.description())
                .config(ReportExecutionJob.Config.builder().reportId(report.id()).build())
                .build());
    }

    /**
     * Looks up the definition whose config field report_id equals the given id.
     */
    private Optional<JobDefinitionDto> findJobDefinition(String reportId) {
        return jobDefinitionService.getByConfigField(ReportExecutionJob.Config.FIELD_REPORT_ID, reportId);
    }
}
