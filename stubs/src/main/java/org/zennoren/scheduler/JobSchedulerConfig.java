// Stand-in for the host server's job scheduler: the server that loads the plug-ins is not part of this project.
package org.zennoren.scheduler;

/** Whether this node's job scheduler may run jobs, and with how many worker threads. */
public interface JobSchedulerConfig {
    boolean canExecute();

    int numberOfWorkerThreads();
}
