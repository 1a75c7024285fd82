// Stand-in for the host server's system jobs: the server that loads the plug-ins is not part of this project.
package org.graylog2.system.jobs;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import java.util.UUID;

/** A one-off background job of the server, started through the LegacySystemJobManager. */
public abstract class LegacySystemJob {
    private final String id = UUID.randomUUID().toString();
    private volatile DateTime startedAt;

    public abstract void execute();

    public abstract void requestCancel();

    public abstract int getProgress();

    /** How many jobs of this class may run at the same time. */
    public abstract int maxConcurrency();

    public abstract boolean providesProgress();

    public abstract boolean isCancelable();

    public abstract String getDescription();

    public abstract String getInfo();

    public abstract String getClassName();

    public String getId() {
        return id;
    }

    public DateTime getStartedAt() {
        return startedAt;
    }

    void markStarted() {
        this.startedAt = DateTime.now(DateTimeZone.UTC);
    }
}
