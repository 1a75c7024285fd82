/*
 * Coordinates report rendering with the job scheduler. `fetch` delegates to `ReportRenderer`.
 * `generateReportNowOrAsynchronously` estimates the duration from the last successful run in
 * report history, or at 2 seconds per widget when there is none. It renders in the calling thread
 * unless that figure exceeds the configured threshold, in which case it creates a one-time
 * execution trigger. Execution and delivery triggers both reuse an existing job definition for the
 * report, found by a config field, or create one first, and both take their start time from the
 * schedule strategies.
 */
package org.zennoren.plugins.report.render;

import jakarta.inject.Inject;

import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.zennoren.plugins.report.api.ReportConfiguration;
import org.zennoren.plugins.report.api.ReportSchedulingService;
import org.zennoren.plugins.report.api.ReportService;
import org.zennoren.plugins.report.api.ReportWidget;
import org.zennoren.plugins.report.configuration.ReportPluginConfiguration;
import org.zennoren.plugins.report.history.ReportHistoryService;
import org.zennoren.plugins.report.rest.ReportViewsService;
import org.zennoren.plugins.report.scheduler.ReportDeliveryJob;
import org.zennoren.plugins.report.scheduler.ReportDto;
import org.zennoren.plugins.report.scheduler.ReportExecutionJob;
import org.zennoren.scheduler.DBJobDefinitionService;
import org.zennoren.scheduler.DBJobTriggerService;
import org.zennoren.scheduler.JobDefinitionDto;
import org.zennoren.scheduler.JobScheduleStrategies;
import org.zennoren.scheduler.JobTriggerDto;
import org.zennoren.scheduler.schedule.OnceJobSchedule;
import org.graylog2.database.NotFoundException;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportGenerationServiceImpl implements ReportGenerationService {
    private static final Logger LOG = LoggerFactory.getLogger(ReportGenerationService.class);

    private final ReportRenderer reportRenderer;
    private final ReportService reportService;
    private final DBJobDefinitionService jobDefinitionService;
    private final DBJobTriggerService jobTriggerService;
    private final JobScheduleStrategies jobScheduleStrategies;
    private final ReportSchedulingService reportSchedulingService;
    private final ReportHistoryService reportHistoryService;
    private final ReportPluginConfiguration reportPluginConfiguration;
    private final ReportViewsService reportViewsService;

    @Inject
    public ReportGenerationServiceImpl(final ReportRenderer reportRenderer,
                                       final DBJobDefinitionService jobDefinitionService,
                                       final DBJobTriggerService jobTriggerService,
                                       final JobScheduleStrategies jobScheduleStrategies,
                                       final ReportService reportService,
                                       final ReportSchedulingService reportSchedulingService,
                                       final ReportHistoryService reportHistoryService,
                                       final ReportPluginConfiguration reportPluginConfiguration,
                                       final ReportViewsService reportViewsService) {
        this.reportRenderer = reportRenderer;
        this.reportService = reportService;
        this.jobDefinitionService = jobDefinitionService;
        this.jobTriggerService = jobTriggerService;
        this.jobScheduleStrategies = jobScheduleStrategies;
        this.reportSchedulingService = reportSchedulingService;
        this.reportHistoryService = reportHistoryService;
        this.reportPluginConfiguration = reportPluginConfiguration;
        this.reportViewsService = reportViewsService;
    }

    @Override
    public Optional<ReportAsset> fetch(final RenderReportRequest report) throws RenderException {
        return reportRenderer.fetch(report);
    }

    @Override
    public ReportConfiguration getReportConfiguration(String reportId) throws NotFoundException {
        ReportConfiguration reportConfiguration = reportService.load(reportId);
        if (reportConfiguration == null) {
            throw new NotFoundException("Report not found: " + reportId);
        }
        return reportConfiguration;
    }

    @Override
    public int cleanupReportWidgets(ReportConfiguration reportConfiguration) {
        // Counts every widget no longer found on its dashboard, with or without positions. A widget
        // still found on its dashboard counts as no change. The positions list is changed in place,
        // so it has to be mutable.
        final List<ReportWidget> keptWidgets = new ArrayList<>(reportConfiguration.widgets().size());
        // `keptWidgets` and the positions are updated as side effects of `map`. The filter also
        // makes `count` run the mapping: on a sized stream without it, `count` may skip `map`
        // entirely. With 3 widgets of which 1 is gone, 2 are kept and 1 is returned.
        final long removedWidgets = reportConfiguration.widgets().stream()
                .map(reportWidget -> reportViewsService
                        .findByWidgetId(reportWidget.dashboardWidgetId(), reportWidget.dashboardId(), view -> true)
                        .map(dashboardView -> {
                            keptWidgets.add(reportWidget);
                            return false;
                        })
                        .orElseGet(() -> {
                            // widget no longer exists on its dashboard, drop it and its positions from the report
                            LOG.info("Removing non-existing widget <{}>", reportWidget.dashboardWidgetId());
                            reportConfiguration.positions()
                                    .removeIf(widgetPosition -> widgetPosition.dashboardWidgetId().equals(reportWidget.dashboardWidgetId()));
                            return true;
                        }))
                .filter(needsUpdate -> needsUpdate)
                .count();
        // The report is saved only when something was removed, with the kept widgets replacing the
        // original list in a rebuilt configuration.
        if (removedWidgets > 0) {
            reportService.save(reportConfiguration.toBuilder().widgets(keptWidgets).build());
        }
        // The count is bounded by the widget list's size, so the cast to `int` cannot overflow.
        return (int) removedWidgets;
    }

    @Override
    public JobTriggerDto runOneTimeReportGeneration(final RenderReportRequest report) throws NotFoundException {
        // Loads the configuration first, so an unknown report fails with `NotFoundException`
        // before any job data is written. The configuration is also what a new job definition is
        // built from.
        ReportConfiguration config = getReportConfiguration(report.reportId());

        // One execution job definition per report is found through its `report_id` config field,
        // or created by the scheduling service if none exists yet.
        JobDefinitionDto jobDefinition = jobDefinitionService.getByConfigField("report_id", report.reportId())
                .orElseGet(() -> reportSchedulingService.createJobDefinition(config));
        // The trigger data carries only the report id.
        ReportDto reportDto = ReportDto.builder().id(report.reportId()).build();
        JobTriggerDto trigger = JobTriggerDto.builder()
                .jobDefinitionId(jobDefinition.id())
                .jobDefinitionType("report-execution-v1")
                .schedule(OnceJobSchedule.create())
                .data(ReportExecutionJob.Data.forReport(reportDto))
                .build();

        final JobTriggerDto.Builder triggerBuilder = trigger.toBuilder();
        // The start time is computed from the fully built trigger, then copied into both start and
        // next time. If the strategy yields no time, both are left as the builder has them.
        final Optional<DateTime> startTime = jobScheduleStrategies.nextFutureTime(trigger);
        startTime.ifPresent(triggerBuilder::startTime);
        startTime.ifPresent(triggerBuilder::nextTime);
        return jobTriggerService.create(triggerBuilder.build());
    }

    /**
     * The saved definition is returned, so the trigger below can use its id.
     */
    private JobDefinitionDto createDeliveryJobDefinition(final RenderReportRequest request) {
        final JobDefinitionDto unsavedJobDefinition = JobDefinitionDto.builder()
                .title(request.report().title())
                .description(request.report().description())
                .config(ReportDeliveryJob.Config.builder()
                        .reportId(request.reportId())
                        .build())
                .build();

        return jobDefinitionService.save(unsavedJobDefinition);
    }

    @Override
    public JobTriggerDto scheduleReportDelivery(final RenderReportRequest report, final String renderJobId, final String assetId, final Integer attempt) {
        // Looked up by the `delivery_report_id` config field, so later deliveries of the same
        // report reuse one definition instead of creating more.
        JobDefinitionDto jobDefinition = jobDefinitionService.getByConfigField("delivery_report_id", report.reportId())
                .orElseGet(() -> createDeliveryJobDefinition(report));

        // Identifies the render job and asset to deliver, along with the attempt number.
        ReportDeliveryJob.Data data = ReportDeliveryJob.Data.builder()
                .renderJobId(renderJobId)
                .assetId(assetId)
                .attemptLogging(attempt)
                .build();

        JobTriggerDto trigger = JobTriggerDto.builder()
                .jobDefinitionId(jobDefinition.id())
                .jobDefinitionType("report-delivery-v1")
                .schedule(OnceJobSchedule.create())
                .data(data)
                .build();

        final JobTriggerDto.Builder triggerBuilder = trigger.toBuilder();
        final Optional<DateTime> startTime = jobScheduleStrategies.nextFutureTime(trigger);
        startTime.ifPresent(triggerBuilder::startTime);
        startTime.ifPresent(triggerBuilder::nextTime);
        return jobTriggerService.create(triggerBuilder.build());
    }

    private Long estimateRenderingTimeBasedOnReport(RenderReportRequest report) throws NotFoundException {
        // Reloads the configuration and assumes 2 seconds per widget; for example, 5 widgets
        // estimate to 10 seconds.
        return 2L * getReportConfiguration(report.reportId()).widgets().size();
    }

    private Optional<Long> lastExecutionTimeFromHistory(RenderReportRequest request) {
        // Whole seconds from start to finish of the latest successful run;
        // `ChronoUnit.SECONDS.between` truncates partial seconds.
        return reportHistoryService.findLastSuccessForReport(request.reportId())
                .map(success -> ChronoUnit.SECONDS.between(success.started(), success.finished()));
    }

    private GenerateReportResult createAsync(RenderReportRequest report) throws NotFoundException {
        return GenerateReportResult.async(this.runOneTimeReportGeneration(report));
    }

    private GenerateReportResult createSync(RenderReportRequest report) throws RenderException {
        return GenerateReportResult.sync(fetch(report));
    }

    private Long lastExecutionTimeOrEstimateFor(RenderReportRequest report) throws NotFoundException {
        // The estimate is computed eagerly by `orElse`, so the configuration is loaded, and an
        // unknown report throws `NotFoundException`, even when history has a value.
        return lastExecutionTimeFromHistory(report)
                .orElse(estimateRenderingTimeBasedOnReport(report));
    }

    @Override
    public GenerateReportResult generateReportNowOrAsynchronously(RenderReportRequest report) throws RenderException, NotFoundException {
        // The comparison is strict. With a threshold of 30, a last run of 45 seconds queues a job,
        // while a run of exactly 30 renders synchronously; with no history, 20 widgets estimate to
        // 40 seconds and are queued.
        return lastExecutionTimeOrEstimateFor(report) > reportPluginConfiguration.getThresholdBeforeAsyncGenerationSeconds()
                ? createAsync(report)
                : createSync(report);

    }
}
