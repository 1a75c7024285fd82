// Stand-in for the host server's job scheduler: the server that loads the plug-ins is not part of this project.
package org.zennoren.scheduler;

/** What a job run is given: its trigger and definition, and the update helpers. */
public class JobExecutionContext {
    private final JobTriggerDto trigger;
    private final JobDefinitionDto definition;
    private final JobTriggerUpdates jobTriggerUpdates;
    private volatile int progress;

    public JobExecutionContext(JobTriggerDto trigger, JobDefinitionDto definition, JobTriggerUpdates jobTriggerUpdates) {
        this.trigger = trigger;
        this.definition = definition;
        this.jobTriggerUpdates = jobTriggerUpdates;
    }

    public JobTriggerDto trigger() {
        return trigger;
    }

    public JobDefinitionDto definition() {
        return definition;
    }

    public JobTriggerUpdates jobTriggerUpdates() {
        return jobTriggerUpdates;
    }

    /** Percent done (0-100) of the current run. */
    public void updateProgress(int progress) {
        this.progress = progress;
    }

    public int progress() {
        return progress;
    }
}
