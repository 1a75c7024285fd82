/*
 * Runs a polling watcher over the Illuminate config directory when development mode and directory
 * reload are both on. startUp builds a FileAlterationMonitor and a filtered FileAlterationObserver
 * through the two factories, attaches the shared DevelopmentFileChangeListener to the observer and
 * the observer to the monitor, then starts the monitor's polling thread. shutDown stops that same
 * monitor, which is held in the one mutable field.
 */
package org.zennoren.plugins.illuminate.development;

import com.google.common.util.concurrent.AbstractIdleService;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Singleton;

import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class DevelopmentDirectoryObserverService extends AbstractIdleService {
    private static final Logger LOG = LoggerFactory.getLogger(DevelopmentDirectoryObserverService.class);
    /**
     * Wait bound for the cleanup stop in startUp: 10_000 ms.
     */
    public static final int STOP_TIMEOUT_MILLISECONDS = 10_000; // 10 seconds

    private final boolean developmentModeEnabled;
    private final boolean reloadEnabled;
    private final FileAlterationMonitorFactory monitorFactory;
    private final FileAlterationObserverFactory observerFactory;
    private final DevelopmentFileChangeListener changeListener;
    /**
     * Stays null when either flag is off; performStop does not clear it.
     */
    private FileAlterationMonitor monitor;

    @Inject
    public DevelopmentDirectoryObserverService(
            @Named("illuminate_development_mode_enabled") boolean developmentModeEnabled,
            @Named("illuminate_development_directory_reload_enabled") boolean reloadEnabled,
            FileAlterationMonitorFactory monitorFactory,
            FileAlterationObserverFactory observerFactory,
            DevelopmentFileChangeListener changeListener) {
        this.developmentModeEnabled = developmentModeEnabled;
        this.reloadEnabled = reloadEnabled;
        this.monitorFactory = monitorFactory;
        this.observerFactory = observerFactory;
        this.changeListener = changeListener;
    }

    @Override
    protected void startUp() throws Exception {
        if (!developmentModeEnabled) {
            return;
        }
        if (!reloadEnabled) {
            LOG.info("Auto-reload of the Illuminate Development directory is disabled.");
            return;
        }
        // An existing monitor is stopped before the field is replaced, so its polling thread is
        // not left running untracked.
        if (monitor != null) {
            LOG.warn("File change monitor is already initialized. Attempting to stop before restarting.");
            performStop();
        }
        monitor = monitorFactory.create();
        FileAlterationObserver observer = observerFactory.create();
        observer.addListener(changeListener);
        monitor.addObserver(observer);
        // A start failure is logged, not rethrown, so Guava still marks the service running; the
        // stop that follows may itself throw, and that error is dropped.
        try {
            monitor.start();
        } catch (Exception e) {
            LOG.error("Failed to start File change observer.", e);
            try {
                monitor.stop(STOP_TIMEOUT_MILLISECONDS);
            } catch (Exception ignored) {
                // Best-effort cleanup; a failure to stop is ignored.
            }
        }
    }

    @Override
    protected void shutDown() throws Exception {
        // If reload is off the monitor was never built, so performStop takes its null branch and
        // logs.
        if (developmentModeEnabled) {
            performStop();
        }
    }

    private void performStop() {
        if (monitor == null) {
            LOG.error("File change observer was not initialized.");
            return;
        }
        try {
            monitor.stop();
        } catch (Exception e) {
            LOG.error("Failed to stop File change observer.", e);
        }
    }
}
