// Stand-in for the host server's system jobs: the server that loads the plug-ins is not part of this project.
package org.zennoren.scheduler.system;

import org.zennoren.scheduler.JobExecutionException;

/** A job the system runs once for a submitted config (registered with addSystemSchedulerJob). */
public interface SystemJob<C extends SystemJobConfig> {
    SystemJobResult execute(C config, SystemJobContext ctx) throws JobExecutionException;

    interface Factory<J extends SystemJob<?>> {
        J create();
    }
}
