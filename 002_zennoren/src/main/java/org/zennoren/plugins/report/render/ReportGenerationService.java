/*
 * Contract for producing report assets. Callers can render directly, schedule a one-time render
 * job or a delivery job, tidy up widgets whose dashboard widgets are gone, or let the service
 * choose between rendering now and queuing a job.
 */
package org.zennoren.plugins.report.render;

import java.util.Optional;

import org.zennoren.plugins.report.api.ReportConfiguration;
import org.zennoren.scheduler.JobTriggerDto;
import org.graylog2.database.NotFoundException;

public interface ReportGenerationService {

    Optional<ReportAsset> fetch(RenderReportRequest reportRequest) throws RenderException;

    ReportConfiguration getReportConfiguration(String reportId) throws NotFoundException;

    int cleanupReportWidgets(ReportConfiguration reportConfiguration);

    JobTriggerDto runOneTimeReportGeneration(RenderReportRequest request) throws NotFoundException;

    JobTriggerDto scheduleReportDelivery(RenderReportRequest request, String renderJobId, String assetId, Integer attempt);

    GenerateReportResult generateReportNowOrAsynchronously(RenderReportRequest report) throws RenderException, NotFoundException;

    /**
     * `sync` sets only the file, which may itself be empty if the renderer produced nothing.
     * `async` sets only the job trigger, so callers check which `Optional` is present.
     */
    public static record GenerateReportResult(Optional<ReportAsset> file,
                                              Optional<JobTriggerDto> jobTrigger) {
        static GenerateReportResult sync(Optional<ReportAsset> file) {
            return new GenerateReportResult(file, Optional.empty());
        }
        static GenerateReportResult async(JobTriggerDto jobTrigger) {
            return new GenerateReportResult(Optional.empty(), Optional.of(jobTrigger));
        }
    }
}
