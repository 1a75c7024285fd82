// Stand-in for the host server's periodical base class: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.periodical;

import org.slf4j.Logger;

/** A task that the host runs at start and, unless it runs forever, every getPeriodSeconds(). */
public abstract class Periodical implements Runnable {
    public abstract boolean runsForever();

    public abstract boolean stopOnGracefulShutdown();

    public abstract boolean masterOnly();

    public abstract boolean startOnThisNode();

    public abstract boolean isDaemon();

    public abstract int getInitialDelaySeconds();

    public abstract int getPeriodSeconds();

    protected abstract Logger getLogger();

    public abstract void doRun();

    public void initialize() {
    }

    @Override
    public void run() {
        try {
            doRun();
        } catch (RuntimeException e) {
            getLogger().error("Uncaught exception in periodical <{}>.", getClass().getCanonicalName(), e);
        }
    }
}
