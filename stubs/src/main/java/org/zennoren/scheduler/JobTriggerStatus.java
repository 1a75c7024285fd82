// Stand-in for the host server's job scheduler: the server that loads the plug-ins is not part of this project.
package org.zennoren.scheduler;

public enum JobTriggerStatus {
    RUNNABLE, RUNNING, COMPLETE, PAUSED, ERROR, CANCELLED
}
