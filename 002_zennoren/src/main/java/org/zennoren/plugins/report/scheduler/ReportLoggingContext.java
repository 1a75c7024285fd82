/*
 * Records the progress of one report run, identified by job id, attempt and report id, in three
 * places: the report history, audit events and report metrics. ReportExecutionJob creates one per
 * execution through the assisted-inject Factory and calls starting, failure or retrying on it.
 * Each method forwards the fixed ids, so callers pass only messages, recipients, assets or time
 * ranges.
 */
package org.zennoren.plugins.report.scheduler;

import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.zennoren.plugins.report.ReportMetrics;
import org.zennoren.plugins.report.history.AttemptRunning;
import org.zennoren.plugins.report.history.ReportHistoryService;
import org.graylog2.audit.AuditActor;
import org.graylog2.audit.AuditEventSender;
import org.graylog2.plugin.indexer.searches.timeranges.AbsoluteRange;
import org.graylog2.plugin.system.NodeId;

public class ReportLoggingContext {
    private final ReportHistoryService reportHistoryService;
    private final AuditEventSender auditEventSender;
    private final NodeId nodeId;
    private final ReportMetrics reportMetrics;

    private final String jobId;
    private final Integer attempt;
    private final String reportId;
    private final Map<String, Object> auditContext;

    @AssistedInject
    public ReportLoggingContext(ReportHistoryService reportHistoryService, AuditEventSender auditEventSender,
                                NodeId nodeId, ReportMetrics reportMetrics,
                                @Assisted("job_id") String jobId, @Assisted Integer attempt, @Assisted("report_id") String reportId) {
        this.reportHistoryService = reportHistoryService;
        this.auditEventSender = auditEventSender;
        this.nodeId = nodeId;
        this.reportMetrics = reportMetrics;
        this.jobId = jobId;
        this.attempt = attempt;
        this.reportId = reportId;

        // Every audit event from this context carries only the report id; Map.of makes it
        // immutable and throws NullPointerException for a null report id.
        this.auditContext = Map.of("report_id", reportId);
    }

    /**
     * Opens the history entry for the job id; ReportExecutionJob calls it only on attempt 1.
     */
    public void starting() {
        reportHistoryService.starting(jobId, reportId);
    }

    public void running(Optional<AbsoluteRange> timeRange, Set<String> recipients) {
        reportHistoryService.running(jobId, timeRange, recipients, AttemptRunning.create(attempt));
    }

    /**
     * Only this failure method counts toward the failed-report metric; deliveryFailure and the
     * retry methods write history and audit only.
     */
    public void failure(String message) {
        reportHistoryService.failure(jobId, message, attempt);
        // Every method sends the same audit event type, so failures, retries and successes differ
        // in the audit log only by success or failure.
        auditEventSender.failure(AuditActor.system(nodeId), "report:report_create_job:start", auditContext);
        reportMetrics.reportFailed();
    }

    public void deliveryFailure(String message, String asset) {
        reportHistoryService.deliveryFailure(jobId, message, asset, attempt);
        auditEventSender.failure(AuditActor.system(nodeId), "report:report_create_job:start", auditContext);
    }

    public void retrying(String message) {
        reportHistoryService.retrying(jobId, message, attempt);
        auditEventSender.failure(AuditActor.system(nodeId), "report:report_create_job:start", auditContext);
    }

    public void retryingDelivery(String message) {
        reportHistoryService.retryingDelivery(jobId, message, attempt);
        auditEventSender.failure(AuditActor.system(nodeId), "report:report_create_job:start", auditContext);
    }

    /**
     * The audit event goes out before the history update, and the given recipients are stored with
     * the success.
     */
    public void success(Set<String> recipients) {
        auditEventSender.success(AuditActor.system(nodeId), "report:report_create_job:start", auditContext);
        reportHistoryService.success(jobId, recipients);
        reportMetrics.reportSuccess(jobId);
    }

    /** Delivery succeeded: the recipients stay those recorded when the report was generated. */
    public void success() {
        auditEventSender.success(AuditActor.system(nodeId), "report:report_create_job:start", auditContext);
        reportHistoryService.success(jobId);
        reportMetrics.reportSuccess(jobId);
    }

    public interface Factory {
        ReportLoggingContext create(@Assisted("job_id") String jobId, Integer attempt, @Assisted("report_id") String reportId);
    }
}
