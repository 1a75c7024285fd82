package org.zennoren.plugins.report.api;

import org.zennoren.scheduler.JobDefinitionDto;

/**
 * Keeps the scheduler's job definition and triggers of a report in line with the report's
 * delivery settings.
 */
public interface ReportSchedulingService {
    /** Replaces the report's scheduled triggers with one per delivery configuration while delivery is active. */
    void synchronizeScheduler(ReportConfiguration report);

    /** Removes the report's triggers and its execution job definition. */
    void removeSchedulerEntries(String reportId);

    /** Stores a new execution job definition for the report. */
    JobDefinitionDto createJobDefinition(ReportConfiguration report);
}
