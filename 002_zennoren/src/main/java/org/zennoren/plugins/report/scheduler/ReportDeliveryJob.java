/*
 * Delivers an already rendered report file by email as a scheduled job. execute reads the
 * trigger's Data and loads the render job's history to find the report id. It then builds the
 * render request for the delivery settings and recipients, loads the stored asset into an
 * in-memory attachment and sends it. On success, or once the retry limit is reached, it schedules
 * the next regular execution with the same data; otherwise it retries in 60 seconds with the
 * attempt counter raised. Config and Data are immutable AutoValue types whose Jackson builders
 * stamp TYPE_NAME on each instance.
 */
package org.zennoren.plugins.report.scheduler;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import jakarta.inject.Inject;
import jakarta.validation.constraints.NotBlank;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.mail.util.ByteArrayDataSource;

import org.zennoren.plugins.files.FileService;
import org.zennoren.plugins.report.api.ReportService;
import org.zennoren.plugins.report.history.ReportHistory;
import org.zennoren.plugins.report.history.ReportHistoryService;
import org.zennoren.plugins.report.render.RenderReportRequest;
import org.zennoren.scheduler.Job;
import org.zennoren.scheduler.JobDefinitionConfig;
import org.zennoren.scheduler.JobDefinitionDto;
import org.zennoren.scheduler.JobExecutionContext;
import org.zennoren.scheduler.JobExecutionException;
import org.zennoren.scheduler.JobTriggerData;
import org.zennoren.scheduler.JobTriggerDto;
import org.zennoren.scheduler.JobTriggerUpdate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Send rendered report to the desired destinations (currently only email).
 */
public class ReportDeliveryJob implements Job {
    private static final Logger LOG = LoggerFactory.getLogger(ReportDeliveryJob.class);
    /**
     * Serves as the JSON type name of both Config and Data, and each builder writes it into the
     * type field.
     */
    public static final String TYPE_NAME = "report-delivery-v1";
    /**
     * The retry log message in execute states "60s" as literal text, so changing this value leaves
     * that text out of step.
     */
    private static final int RETRY_INTERVAL_SECONDS = 60;
    /**
     * Compared with >= against the attempt, which starts at 1. Attempts 1 and 2 schedule a retry
     * and attempt 3 gives up, so there are at most three delivery tries per trigger.
     */
    private static final Integer RETRY_ATTEMPTS = 3;

    private final ReportService reportService;
    private final RenderReportRequest.Factory renderReportRequestFactory;
    private final ReportLoggingContext.Factory loggingContextFactory;
    private final FileService fileService;
    private final ReportHistoryService reportHistoryService;


    @Inject
    public ReportDeliveryJob(ReportService reportService,
                             ReportHistoryService reportHistoryService,
                             FileService fileService,
                             RenderReportRequest.Factory renderReportRequestFactory,
                             ReportLoggingContext.Factory loggingContextFactory) {
        this.reportService = reportService;
        this.renderReportRequestFactory = renderReportRequestFactory;
        this.loggingContextFactory = loggingContextFactory;
        this.fileService = fileService;
        this.reportHistoryService = reportHistoryService;
    }

    public interface Factory extends Job.Factory<ReportDeliveryJob> {
        @Override
        ReportDeliveryJob create(JobDefinitionDto job);
    }

    /**
     * The factory takes its arguments in a different order (renderJob, attempt, reportId) from
     * this helper, so keep that order when editing.
     */
    private ReportLoggingContext recreateLoggingContext(String reportId, String renderJob, int attemptLogging) {
        return loggingContextFactory.create(renderJob, attemptLogging, reportId);
    }

    @Override
    public JobTriggerUpdate execute(JobExecutionContext ctx) throws JobExecutionException {
        final JobTriggerDto trigger = ctx.trigger();
        // This lookup and the history load run outside the try block, so their exceptions leave
        // execute directly instead of taking the retry path.
        final Data data = trigger.data().map(ReportDeliveryJob.Data.class::cast)
                .orElseThrow(() -> new IllegalArgumentException("Report delivery data not found"));
        final String jobId = data.renderJobId();
        final ReportHistory renderJobHistory = reportHistoryService.load(jobId);
        final String reportId = renderJobHistory.reportId();

        LOG.debug("Starting report delivery for report <{}>, job <{}>", reportId, jobId);
        // Built from attemptLogging, not attempt, so the value passed to the logging context is
        // unchanged across retries.
        ReportLoggingContext loggingContext = recreateLoggingContext(reportId, jobId, data.attemptLogging());
        try {
            // The request is recreated from the report id on every run, so recipients and delivery
            // settings are read fresh each time rather than taken from the trigger data.
            final RenderReportRequest configuration = renderReportRequestFactory.create(reportId);
            reportService.sendEmails(
                    configuration.report().delivery(),
                    configuration.recipients(),
                    getDataSourceForAsset(data));
            LOG.debug("Report sent to: " + configuration.recipients());
            loggingContext.success();
            // On success the data is carried forward as it is; the attempt counter is not reset
            // here.
            return nextExecution(ctx, data);
        } catch (Exception e) {
            // Any exception from building the request, loading the asset or sending the emails
            // lands here.
            final Integer attempt = data.attempt();
            // Example: a trigger on attempt 3 fails again; 3 >= 3, so the failure is recorded and
            // no further retry is scheduled.
            if (attempt >= RETRY_ATTEMPTS) {
                final String message = "Could not deliver report after " + attempt + " attempts. Error: ";
                LOG.error(message, e);
                loggingContext.deliveryFailure(message + e, data.assetId());
                // Giving up still returns the normal next-execution update, so the trigger keeps
                // its regular schedule.
                return nextExecution(ctx, data);
            }
            final String message = "Unable to deliver report, retrying in 60s (Attempt #" + attempt + "): ";
            loggingContext.retryingDelivery(message + e);
            LOG.error(message, e);
            // The retry update carries withNextAttempt() as its data; this is the only place the
            // raised counter is stored for the next run.
            return ctx.jobTriggerUpdates()
                    .retryIn(RETRY_INTERVAL_SECONDS, TimeUnit.SECONDS).toBuilder()
                    .data(data.withNextAttempt())
                    .build();
        }

    }

    /**
     * Reads the file name and media type from the metadata, then copies the whole file into
     * memory. The file_name and content_type entries must be strings, or the casts throw and
     * execute treats the delivery as failed.
     */
    private ByteArrayDataSource getDataSourceForAsset(Data data) throws IOException {
        final ByteArrayOutputStream fileStream = new ByteArrayOutputStream();
        final String fileId = data.assetId();
        final Map<String, Object> metaData = fileService.loadFileMetadata(fileId);
        final String fileName = (String) metaData.get("file_name");
        final String mediaType = (String) metaData.get("content_type");
        fileService.loadFileStream(fileId, fileStream);

        // ByteArrayDataSource reads the stream into its own buffer, so the file is briefly held in
        // memory twice.
        final InputStream is = new ByteArrayInputStream(fileStream.toByteArray());
        final ByteArrayDataSource source = new ByteArrayDataSource(is, mediaType);
        source.setName(fileName);
        return source;
    }

    /**
     * Keeps the trigger on its regular schedule and attaches the given data unchanged.
     */
    private JobTriggerUpdate nextExecution(JobExecutionContext ctx, ReportDeliveryJob.Data reportData) {
        return ctx.jobTriggerUpdates().scheduleNextExecution().toBuilder()
                .data(reportData)
                .build();
    }

    /**
     * Job definition config naming the report to deliver, stored under delivery_report_id and
     * required to be non-blank by bean validation.
     */
    @JsonTypeName(TYPE_NAME)
    @JsonDeserialize(builder = ReportDeliveryJob.Config.Builder.class)
    @AutoValue
    public static abstract class Config implements JobDefinitionConfig {

        public static final String FIELD_REPORT_ID = "delivery_report_id";

        @JsonProperty(FIELD_REPORT_ID)
        @NotBlank
        public abstract String reportId();

        public static ReportDeliveryJob.Config.Builder builder() {
            return ReportDeliveryJob.Config.Builder.create();
        }

        public abstract ReportDeliveryJob.Config.Builder toBuilder();


        @AutoValue.Builder
        public static abstract class Builder implements JobDefinitionConfig.Builder<ReportDeliveryJob.Config.Builder> {
            @JsonCreator
            public static ReportDeliveryJob.Config.Builder create() {
                return new AutoValue_ReportDeliveryJob_Config.Builder()
                        .type(ReportDeliveryJob.TYPE_NAME);
            }

            @JsonProperty(FIELD_REPORT_ID)
            public abstract ReportDeliveryJob.Config.Builder reportId(String reportId);

            abstract ReportDeliveryJob.Config autoBuild();

            /**
             * Setting the type again before autoBuild overrides any other type copied in by
             * toBuilder or read from JSON.
             */
            public ReportDeliveryJob.Config build() {
                type(ReportDeliveryJob.TYPE_NAME);
                return autoBuild();
            }
        }
    }

    /**
     * Per-trigger state: the asset to send, the render job it came from and the retry counters.
     * Jackson rebuilds it through Builder.
     */
    @JsonTypeName(ReportDeliveryJob.TYPE_NAME)
    @JsonDeserialize(builder = ReportDeliveryJob.Data.Builder.class)
    @AutoValue
    public static abstract class Data implements JobTriggerData {

        private static final String FIELD_ATTEMPT = "attempt";
        private static final String FIELD_ATTEMPT_LOGGING = "attempt_logging";
        private static final String FIELD_RENDER_JOB_ID = "render_job_id";
        private static final String FIELD_ASSET_ID = "asset_id";

        @JsonProperty(FIELD_ASSET_ID)
        public abstract String assetId();

        @JsonProperty(FIELD_ATTEMPT)
        public abstract Integer attempt();

        @JsonProperty(FIELD_ATTEMPT_LOGGING)
        public abstract Integer attemptLogging();

        /**
         * Returns a new instance with attempt one higher; the receiver is unchanged because
         * AutoValue values are immutable.
         */
        public ReportDeliveryJob.Data withNextAttempt() {
            return toBuilder().attempt(attempt() + 1).build();
        }

        /**
         * The only nullable property; execute passes it straight to the history load.
         */
        @JsonProperty(FIELD_RENDER_JOB_ID)
        @Nullable
        public abstract String renderJobId();

        public static ReportDeliveryJob.Data.Builder builder() {
            return ReportDeliveryJob.Data.Builder.create();
        }

        public abstract ReportDeliveryJob.Data.Builder toBuilder();

        @AutoValue.Builder
        public static abstract class Builder implements JobTriggerData.Builder<ReportDeliveryJob.Data.Builder> {
            @JsonCreator
            public static ReportDeliveryJob.Data.Builder create() {
                // attempt defaults to 1 when JSON omits it. assetId and attemptLogging have no
                // default, so autoBuild fails if either is missing.
                return new AutoValue_ReportDeliveryJob_Data.Builder()
                        .type(ReportDeliveryJob.TYPE_NAME)
                        .attempt(1);
            }

            @JsonProperty(FIELD_ASSET_ID)
            public abstract ReportDeliveryJob.Data.Builder assetId(String assetId);

            @JsonProperty(FIELD_ATTEMPT)
            public abstract ReportDeliveryJob.Data.Builder attempt(Integer attempt);

            @JsonProperty(FIELD_ATTEMPT_LOGGING)
            public abstract ReportDeliveryJob.Data.Builder attemptLogging(Integer attemptLogging);

            @JsonProperty(FIELD_RENDER_JOB_ID)
            public abstract ReportDeliveryJob.Data.Builder renderJobId(String renderJobId);

            abstract ReportDeliveryJob.Data autoBuild();

            /**
             * Type is forced here as in Config, so every built Data carries TYPE_NAME.
             */
            public ReportDeliveryJob.Data build() {
                type(ReportDeliveryJob.TYPE_NAME);
                return autoBuild();
            }
        }
    }

}
