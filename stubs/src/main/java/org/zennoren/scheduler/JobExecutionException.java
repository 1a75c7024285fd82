// Stand-in for the host server's job scheduler: the server that loads the plug-ins is not part of this project.
package org.zennoren.scheduler;

/** A job run failed; the trigger gets the update given (or is set to ERROR). */
public class JobExecutionException extends Exception {
    private final JobTriggerDto trigger;
    private final JobTriggerUpdate update;

    public JobExecutionException(String message, JobTriggerDto trigger, JobTriggerUpdate update) {
        super(message);
        this.trigger = trigger;
        this.update = update;
    }

    public JobExecutionException(String message, JobTriggerDto trigger, JobTriggerUpdate update, Throwable cause) {
        super(message, cause);
        this.trigger = trigger;
        this.update = update;
    }

    public JobTriggerDto getTrigger() {
        return trigger;
    }

    public JobTriggerUpdate getUpdate() {
        return update;
    }
}
