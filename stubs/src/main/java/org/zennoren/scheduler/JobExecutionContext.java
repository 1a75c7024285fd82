// Stand-in for the host server's job scheduler: the server that loads the plug-ins is not part of this project.
package org.zennoren.scheduler;

/** What a job run is given: its trigger and definition, and the update helpers. */
public class JobExecutionContext {
    private final JobTriggerDto trigger;
    private final JobDefinitionDto definition;
    private final JobTriggerUpdates jobTriggerUpdates;
    private volatile int progress;
    private volatile boolean cancelled;
    private volatile boolean shuttingDown;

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

    /** Set by the scheduler when the trigger of this run is cancelled; a job polls it and stops. */
    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        this.cancelled = true;
    }

    /** Set when the node stops while the job runs; a job polls it and stops. */
    public boolean isShuttingDown() {
        return shuttingDown;
    }

    public void shutdown() {
        this.shuttingDown = true;
    }
}
