/*
 * Renders one report, stores the result and either finishes the run or hands it on for delivery.
 * run reports progress at 10, 90 and 100 percent, marks the history entry running, fetches the
 * rendered file and saves it through FileService tagged with report and job id. With no recipients
 * it records success, otherwise it schedules delivery through ReportGenerationService. An empty
 * render records a failure and e-mails the recipients instead of throwing, and widget cleanup
 * follows when run returns normally.
 */
package org.zennoren.plugins.report.scheduler;

import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.mail.SendFailedException;

import org.zennoren.plugins.files.FileService;
import org.zennoren.plugins.report.api.ReportConfiguration;
import org.zennoren.plugins.report.api.ReportService;
import org.zennoren.plugins.report.history.AttemptRunning;
import org.zennoren.plugins.report.history.ReportHistoryService;
import org.zennoren.plugins.report.render.RenderException;
import org.zennoren.plugins.report.render.RenderReportRequest;
import org.zennoren.plugins.report.render.ReportGenerationService;
import org.zennoren.plugins.report.render.ReportRenderer;
import org.zennoren.plugins.report.sender.ReportSenderFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportRenderJob {
    private static final Logger LOG = LoggerFactory.getLogger(ReportRenderJob.class);
    private final FileService fileService;
    private final RenderReportRequest config;
    private final String jobId;
    private final Integer attempt;

    private final ReportService reportService;
    private final ReportRenderer reportRenderer;
    private final ReportHistoryService reportHistoryService;
    private final ReportGenerationService reportGenerationService;
    private final ReportSenderFactory reportSenderFactory;

    public interface Factory {
        ReportRenderJob create(RenderReportRequest request, String jobId, Integer attempt);
    }

    /**
     * Named Consumer type, so ReportExecutionJob can pass the scheduler's updateProgress as a
     * method reference.
     */
    public interface SetProgress extends Consumer<Integer> {}

    @Inject
    public ReportRenderJob(ReportService reportService, ReportRenderer reportRenderer,
                           ReportHistoryService reportHistoryService, ReportGenerationService reportGenerationService,
                           FileService fileService, ReportSenderFactory reportSenderFactory,
                           @Assisted RenderReportRequest config, @Assisted String jobId, @Assisted Integer attempt) {
        this.reportService = reportService;
        this.reportRenderer = reportRenderer;
        this.reportHistoryService = reportHistoryService;
        this.reportGenerationService = reportGenerationService;
        this.reportSenderFactory = reportSenderFactory;
        this.fileService = fileService;
        this.config = config;
        this.jobId = jobId;
        this.attempt = attempt;
    }

    /**
     * Exceptions from fetch, and the wrapped FileNotFoundException, reach ReportExecutionJob as a
     * failed attempt; progress then stops short of 100 and widgets are not cleaned up.
     */
    public void run(SetProgress setProgress) throws RenderException {
        setProgress.accept(10);
        running(config.recipients());
        reportRenderer.fetch(config).ifPresentOrElse(report -> {
            LOG.debug("Saved report asset in: " + report.getAbsolutePath());
            setProgress.accept(90);
            try {
                final File reportFile = report.file();
                // The report_id key is the one ReportHistoryCleanupJob passes to FileService; the
                // returned assetId links the history entry to the stored file.
                final var assetId = fileService.save(new FileInputStream(reportFile),
                        reportFile.getName(), report.mediaType(), Map.of("report_id", config.report().id(), "job_id", jobId));
                generated(assetId);
                // With no recipients there is nothing to deliver, so the run is marked successful
                // here; otherwise delivery is scheduled with the same job id, asset id and
                // attempt.
                if (config.recipients().isEmpty()) {
                    success();
                } else {
                    reportGenerationService.scheduleReportDelivery(config, jobId, assetId, attempt);
                }
            } catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            } finally {
                // The local rendered file is deleted in every case, including when saving throws.
                report.file().delete();
            }
        }, () -> this.failure("Empty report - no asset was generated. Check your report contents/configuration"));

        setProgress.accept(100);
        // Runs after either branch, but is skipped when an exception leaves run early.
        cleanupWidgets(config);
    }

    private void cleanupWidgets(RenderReportRequest config) {
        final ReportConfiguration reportConfiguration = config.report();

        // The return value is the number of widgets removed, and nothing is logged for zero.
        final long removedWidgets = reportGenerationService.cleanupReportWidgets(reportConfiguration);
        if (removedWidgets > 0) {
            LOG.info("Removed {} widget(s) from report '{}'", removedWidgets, reportConfiguration.title());
        }
    }

    private void running(Set<String> recipients) {
        // Stores the request's time range and recipients together with the attempt number on the
        // history entry.
        reportHistoryService.running(jobId, config.timeRange(), recipients, AttemptRunning.create(attempt));
    }

    /**
     * Passes SendFailedException to the caller; the public overload below catches and logs it.
     */
    void sendErrorNotificationEmails(ReportConfiguration configuration, Set<String> recipients) throws SendFailedException {
        final var reportSender = reportSenderFactory.create();
        reportSender.setSubject("Generating report \"" + configuration.title() + "\" failed.");
        reportSender.setBody("Generating a report with the title \"" + configuration.title() + "\" failed unexpectedly. " +
                "Relevant error messages can be found in the report history and the server log.\n\n" +
                "Please contact your report author and/or the Graylog administrator for further assistance. " +
                "Another attempt to generate this report will happen based on configured delivery frequencies.");
        reportSender.sendTo(recipients);
    }

    /**
     * Logs send failures instead of throwing, so a failed notification never replaces the original
     * error in ReportExecutionJob's give-up path.
     */
    public void sendErrorNotificationEmails() {
        try {
            sendErrorNotificationEmails(config.report(), config.recipients());
        } catch (SendFailedException sfe) {
            LOG.error("Could not send E-Mails for failed report " + config.reportId(), sfe);
        }
    }

    private void failure(String message) {
        // Recipients are notified before the failure is written to the history.
        sendErrorNotificationEmails();
        reportHistoryService.failure(jobId, message, attempt);
    }

    private void success() {
        reportHistoryService.success(jobId);
    }

    private void generated(String filename) {
        reportHistoryService.generated(jobId, filename, attempt);
    }

}
