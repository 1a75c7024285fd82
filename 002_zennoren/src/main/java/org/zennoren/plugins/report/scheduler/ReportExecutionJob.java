/*
 * Runs one scheduled generation of a report and decides when the scheduler fires next. execute
 * reads the trigger's Data, which carries the report, attempt counter, job id and reference date
 * between runs. It checks the system user and license, loads the report, then builds a
 * ReportRenderJob and runs it, while ReportLoggingContext records history, audit events and
 * metrics. A failed run is retried up to three attempts 60 seconds apart by storing Data with the
 * next attempt number, and a missing report ends the trigger for good. Success, a skipped run or a
 * final failure resets Data through forInitialAttempt and returns to the regular schedule.
 */
package org.zennoren.plugins.report.scheduler;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import jakarta.inject.Inject;
import jakarta.validation.constraints.NotBlank;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.bson.types.ObjectId;
import org.zennoren.plugins.report.api.ReportConfiguration;
import org.zennoren.plugins.report.api.ReportService;
import org.zennoren.plugins.report.configuration.ReportPluginConfiguration;
import org.zennoren.plugins.report.license.ReportLicenseCheck;
import org.zennoren.plugins.report.render.RenderReportRequest;
import org.zennoren.plugins.report.rest.requests.FrequencyTypes;
import org.zennoren.scheduler.Job;
import org.zennoren.scheduler.JobDefinitionConfig;
import org.zennoren.scheduler.JobDefinitionDto;
import org.zennoren.scheduler.JobExecutionContext;
import org.zennoren.scheduler.JobExecutionException;
import org.zennoren.scheduler.JobTriggerData;
import org.zennoren.scheduler.JobTriggerStatus;
import org.zennoren.scheduler.JobTriggerUpdate;
import org.graylog2.database.NotFoundException;
import org.graylog2.plugin.indexer.searches.timeranges.AbsoluteRange;
import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportExecutionJob implements Job {
    private static final Logger LOG = LoggerFactory.getLogger(ReportExecutionJob.class);
    public static final String TYPE_NAME = "report-execution-v1";
    /**
     * Delay between a failed attempt and its retry; used both for the retry time and in the logged
     * message.
     */
    private static final int RETRY_INTERVAL_SECONDS = 60;
    /**
     * Highest attempt number that may fail before giving up: attempts 1 and 2 are retried and a
     * failure on attempt 3 is final, so a run gets at most three tries.
     */
    private static final Integer RETRY_ATTEMPTS = 3;

    private final ReportService reportService;
    private final ReportPluginConfiguration pluginConfiguration;
    private final ReportRenderJob.Factory reportRenderJobFactory;
    private final RenderReportRequest.Factory renderReportRequestFactory;
    private final ReportLoggingContext.Factory loggingContextFactory;
    private final ReportLicenseCheck licenseCheck;

    public interface Factory extends Job.Factory<ReportExecutionJob> {
        @Override ReportExecutionJob create(JobDefinitionDto jobDefinition);
    }

    @Inject
    public ReportExecutionJob(ReportService reportService, ReportPluginConfiguration pluginConfiguration,
                              ReportRenderJob.Factory reportRenderJobFactory,
                              RenderReportRequest.Factory renderReportRequestFactory,
                              ReportLoggingContext.Factory loggingContextFactory, ReportLicenseCheck licenseCheck) {
        this.reportService = reportService;
        this.pluginConfiguration = pluginConfiguration;
        this.reportRenderJobFactory = reportRenderJobFactory;
        this.renderReportRequestFactory = renderReportRequestFactory;
        this.loggingContextFactory = loggingContextFactory;
        this.licenseCheck = licenseCheck;
    }

    @Override
    public JobTriggerUpdate execute(JobExecutionContext ctx) throws JobExecutionException {
        final var trigger = ctx.trigger();
        // Retries reuse this date because withNextAttempt copies it, so every attempt of one run
        // computes the same time range.
        final var reportData = trigger.data().map(Data.class::cast)
                // if the reference date has not been set (which happens on the initial attempt) copy the
                // report's scheduled start date
                .map(d -> d.isInitialAttempt() ? d.withReferenceDate(trigger.nextTime()) : d)
                .orElseThrow(() -> new IllegalArgumentException("Report data not found"));

        final var reportId = reportData.reportId();
        // Built from the attempt-adjusted Data, so history entries and audit events carry this
        // run's job id and attempt number.
        final var loggingContext = createLoggingContext(reportData);
        // Only attempt 1 opens the history entry; retries keep the same job id and never call
        // starting.
        if (reportData.isInitialAttempt()) {
            loggingContext.starting();
        }
        // Without a configured system user or a valid license, the run is recorded as failed and
        // skipped without retries, and the trigger moves on to its next regular time.
        if (pluginConfiguration.getUser().isEmpty()) {
            final var message = "Skipping report generation. No system user configured!";
            LOG.error(message);
            loggingContext.failure(message);
            return nextExecution(ctx, reportData);
        }
        if (!licenseCheck.isValid()) {
            final var message = "Automatic report delivery via email is disabled, no valid license found.";
            LOG.error(message);
            loggingContext.failure(message);
            return nextExecution(ctx, reportData);
        }

        LOG.debug("Starting report generation for report <" + reportId + ">");
        // Stays empty until createJob succeeds, so no error e-mail goes out for a load error or a
        // missing reference date, only for failures after the render job exists.
        var job = Optional.<ReportRenderJob>empty();
        try {
            // Loaded for its timezone and to detect a deleted report; the render request itself is
            // built from the DTO stored in the trigger data.
            final var reportConfiguration = loadReport(reportId);
            // The zone matters for calendar arithmetic in computeTimerangeFromFrequency: minusDays
            // and minusMonths keep local time in this zone, so across a daylight saving change one
            // day back spans 23 or 25 hours.
            final var timezone = reportConfiguration.timezone().orElse(DateTimeZone.UTC);
            // The date is filled in before this point on attempt 1, so this throws only for stored
            // Data with a higher attempt and no date, and that counts as a retryable failure.
            final var triggeredAt = reportData.referenceDate()
                    .orElseThrow(() -> new IllegalStateException("Reference date missing in report execution job state!"))
                    .withZone(timezone);

            job = Optional.of(createJob(reportData, triggeredAt));
            // Progress reported by the render job goes straight to the scheduler context.
            job.get().run(ctx::updateProgress);
        } catch (NotFoundException e) {
            LOG.warn("Report with id " + reportId + " missing. Stopping execution and not trying again.", e);
            return JobTriggerUpdate.withStatusAndNoNextTime(JobTriggerStatus.COMPLETE);
        } catch (Exception e) {
            final var attempt = reportData.attempt();
            // With RETRY_ATTEMPTS 3: attempt 1 fails and retries as 2, attempt 2 fails and retries
            // as 3, attempt 3 fails and 3 >= 3 gives up.
            if (attempt >= RETRY_ATTEMPTS) {
                String message = "Giving up report generation job after " + attempt + " attempts. Error: ";
                LOG.error(message, e);
                loggingContext.failure(message + e);
                // Notify the recipients about the failed report, if the render job was already created
                job.ifPresent(ReportRenderJob::sendErrorNotificationEmails);
                // Giving up does not end the schedule; the report runs again at its next regular
                // time with a fresh job id.
                return nextExecution(ctx, reportData);
            } else {
                String message = "Unable to start report generation system job, retrying in " + RETRY_INTERVAL_SECONDS + "s (Attempt #" + attempt + "): ";
                LOG.error(message, e);
                loggingContext.retrying(message + e);
                // The retry keeps job id and reference date and only raises the attempt, so it
                // shares the history entry and time range of the failed try.
                return ctx.jobTriggerUpdates().retryIn(RETRY_INTERVAL_SECONDS, TimeUnit.SECONDS).toBuilder()
                        .data(reportData.withNextAttempt()).build();
            }
        }
        // Also reached when the render job produced no asset, since it records that failure itself
        // without throwing.
        return nextExecution(ctx, reportData);
    }

    private ReportLoggingContext createLoggingContext(Data reportData) {
        final var reportId = reportData.reportId();
        final var jobId = reportData.jobId();
        final Integer attemptNo = reportData.attempt();
        return loggingContextFactory.create(jobId, attemptNo, reportId);
    }

    /**
     * A null result from load becomes NotFoundException, so execute stops the trigger instead of
     * retrying.
     */
    private ReportConfiguration loadReport(String reportId) throws NotFoundException {
        return Optional
                .ofNullable(reportService.load(reportId))
                .orElseThrow(() -> new NotFoundException("Report with id <" + reportId + "> not found!"));
    }

    /**
     * The render job gets the same job id and attempt as the logging context, so its history
     * writes land on the same entry.
     */
    private ReportRenderJob createJob(Data reportData, DateTime triggeredAt) throws NotFoundException {
        final var report = reportData.reportDto();
        final var overrideTimerange = computeTimerange(report, triggeredAt);
        final var request = renderReportRequestFactory.create(report.id(), overrideTimerange, triggeredAt, Optional.empty());
        return reportRenderJobFactory.create(request, reportData.jobId(), reportData.attempt());
    }

    /**
     * Data goes back to attempt 1 with a new job id and no reference date, so the next scheduled
     * run opens a separate history entry and takes its own reference date.
     */
    private JobTriggerUpdate nextExecution(JobExecutionContext ctx, Data reportData) {
        return ctx.jobTriggerUpdates().scheduleNextExecution().toBuilder()
                .data(reportData.forInitialAttempt()).build();
    }

    /**
     * With override enabled, an explicit override range wins, otherwise the range is derived from
     * the frequency, and with neither it stays empty; a disabled override always yields empty.
     */
    private Optional<TimeRange> computeTimerange(ReportDto reportDto, DateTime triggeredAt) {
        if (reportDto.timerangeOverrideEnabled()) {
            return reportDto.timerangeOverride().or(() -> reportDto.frequency().map(freq -> computeTimerangeFromFrequency(triggeredAt, freq)));
        }
        return Optional.empty();
    }

    /**
     * The range ends at the trigger time and reaches back one period, e.g. WEEKLY at time T covers
     * T minus one week up to T; MONTHLY uses calendar months, so its span follows month length.
     * Any other value throws inside the try in execute and is retried like other failures.
     */
    private AbsoluteRange computeTimerangeFromFrequency(DateTime reportTriggeredAt, FrequencyTypes frequency) {
        final DateTime timerangeFrom = switch (frequency) {
            case HOURLY -> reportTriggeredAt.minusHours(1);
            case DAILY -> reportTriggeredAt.minusDays(1);
            case WEEKLY -> reportTriggeredAt.minusWeeks(1);
            case MONTHLY -> reportTriggeredAt.minusMonths(1);
            default -> throw new IllegalArgumentException("Unexpected frequency " + frequency);
        };
        return AbsoluteRange.create(timerangeFrom, reportTriggeredAt);
    }

    /**
     * Job definition config holding only the report id besides the type.
     */
    @JsonTypeName(TYPE_NAME)
    @JsonDeserialize(builder = ReportExecutionJob.Config.Builder.class)
    @AutoValue
    public static abstract class Config implements JobDefinitionConfig {
        public static final String FIELD_REPORT_ID = "report_id";

        @JsonProperty(FIELD_REPORT_ID)
        @NotBlank
        public abstract String reportId();

        public static ReportExecutionJob.Config.Builder builder() {
            return ReportExecutionJob.Config.Builder.create();
        }
        public abstract ReportExecutionJob.Config.Builder toBuilder();

        @AutoValue.Builder
        public abstract static class Builder implements JobDefinitionConfig.Builder<ReportExecutionJob.Config.Builder> {
            @JsonCreator
            public static ReportExecutionJob.Config.Builder create() {
                return new AutoValue_ReportExecutionJob_Config.Builder()
                        .type(TYPE_NAME);
            }

            @JsonProperty(FIELD_REPORT_ID)
            public abstract ReportExecutionJob.Config.Builder reportId(String reportId);

            abstract ReportExecutionJob.Config autoBuild();

            public ReportExecutionJob.Config build() {
                // Setting the type again right before autoBuild makes every built Config carry
                // TYPE_NAME, even if another type was set on the builder.
                type(TYPE_NAME);
                return autoBuild();
            }
        }
    }

    /**
     * Per-trigger state carried between runs and retries, serialized through Jackson under the
     * field names below.
     */
    @JsonTypeName(TYPE_NAME)
    @JsonDeserialize(builder = Data.Builder.class)
    @AutoValue
    public static abstract class Data implements JobTriggerData {
        private static final String FIELD_REPORT_DTO = "report_dto";
        private static final String FIELD_ATTEMPT = "attempt";
        private static final String FIELD_JOB_ID = "report_job_id";
        private static final String FIELD_REFERENCE_DATE = "reference_date";

        @JsonProperty(FIELD_REPORT_DTO)
        public abstract ReportDto reportDto();

        @JsonProperty(FIELD_ATTEMPT)
        public abstract Integer attempt();

        /**
         * Builders from create() always start with a generated id, so a null comes only from an
         * explicit setter call or stored JSON.
         */
        @JsonProperty(FIELD_JOB_ID)
        @Nullable
        public abstract String jobId();

        /**
         * Empty between runs and on attempt 1 until execute fills it from the trigger's next time.
         */
        @JsonProperty(FIELD_REFERENCE_DATE)
        public abstract Optional<DateTime> referenceDate();

        @JsonIgnore
        public String reportId() {
            return reportDto().id();
        }

        @JsonIgnore
        public boolean isInitialAttempt() {
            return attempt() == 1;
        }

        public Data withNextAttempt() {
            // Keeps job id and reference date; only the attempt increases.
            return toBuilder().attempt(attempt() + 1).build();
        }

        public Data forInitialAttempt() {
            // Keeps the report DTO but sets a fresh ObjectId hex string as job id and empties the
            // reference date.
            return toBuilder().attempt(1).newJobId().referenceDate(null).build();
        }

        public Data withReferenceDate(DateTime referenceDate) {
            return toBuilder().referenceDate(referenceDate).build();
        }

        public static Data forReport(ReportDto report) {
            // New Data for a report starts at attempt 1 with a fresh job id and no reference date.
            return Data.Builder.create().reportDto(report).build();
        }

        public abstract Data.Builder toBuilder();

        @AutoValue.Builder
        public abstract static class Builder implements JobTriggerData.Builder<Builder> {
            @JsonCreator
            public static Builder create() {
                return new AutoValue_ReportExecutionJob_Data.Builder()
                        .type(TYPE_NAME)
                        .attempt(1) // this executor is initially attempt nr. 1
                        .newJobId(); // every new JobTrigger (also new runs) gets a new ID
            }

            @JsonProperty(FIELD_REPORT_DTO)
            public abstract Builder reportDto(ReportDto report);

            @JsonProperty(FIELD_ATTEMPT)
            public abstract Builder attempt(Integer attempt);

            @JsonProperty(FIELD_JOB_ID)
            public abstract Builder jobId(@Nullable String jobId);

            @JsonProperty(FIELD_REFERENCE_DATE)
            public abstract Builder referenceDate(@Nullable DateTime referenceDate);

            public Builder newJobId() {
                return jobId(new ObjectId().toHexString());
            }

            abstract Data autoBuild();

            public Data build() {
                // As in Config.build, TYPE_NAME is forced just before building.
                type(TYPE_NAME);
                return autoBuild();
            }
        }
    }
}
