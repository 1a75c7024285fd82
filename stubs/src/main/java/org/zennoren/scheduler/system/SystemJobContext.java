// Stand-in for the host server's system jobs: the server that loads the plug-ins is not part of this project.
package org.zennoren.scheduler.system;

/** What a system job run is given: its id, a progress report and cancellation. */
public class SystemJobContext {
    private final String jobId;
    private volatile int progress;
    private volatile boolean cancelled;

    public SystemJobContext(String jobId) {
        this.jobId = jobId;
    }

    public String jobId() {
        return jobId;
    }

    public void updateProgress(int progress) {
        this.progress = progress;
    }

    public int progress() {
        return progress;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        this.cancelled = true;
    }
}
