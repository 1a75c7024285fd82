// Stand-in for the host server's job scheduler: the server that loads the plug-ins is not part of this project.
package org.zennoren.scheduler;

/** A job type the scheduler runs for its triggers. */
public interface Job {
    JobTriggerUpdate execute(JobExecutionContext ctx) throws JobExecutionException;

    interface Factory<TYPE extends Job> {
        TYPE create(JobDefinitionDto jobDefinition);
    }
}
