// Stand-in for the host server's events system: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.processor;

import org.zennoren.scheduler.JobSchedule;

/** The scheduler job that runs an event processor, and its schedule. */
public record EventProcessorSchedulerConfig(EventProcessorExecutionJob.Config jobDefinitionConfig, JobSchedule schedule) {
    public static EventProcessorSchedulerConfig create(EventProcessorExecutionJob.Config jobDefinitionConfig, JobSchedule schedule) {
        return new EventProcessorSchedulerConfig(jobDefinitionConfig, schedule);
    }
}
