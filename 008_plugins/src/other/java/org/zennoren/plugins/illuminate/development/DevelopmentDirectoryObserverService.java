/*
 * Watches the configured directory while development mode is on and hands each detected change to
 * the injected change listener. startUp builds a commons-io FileAlterationMonitor that polls every
 * second. It has one observer over the directory tree, limited to CSV, TML and TOML files.
 * shutDown stops the monitor through performStop. When the mode is off, both lifecycle methods do
 * nothing. The monitor field is the only mutable state, and startUp and shutDown share it.
 */
package org.zennoren.plugins.illuminate.development;

import com.google.common.util.concurrent.AbstractIdleService;

import java.nio.file.Path;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class DevelopmentDirectoryObserverService extends AbstractIdleService {
    private static final Logger LOG = LoggerFactory.getLogger(DevelopmentDirectoryObserverService.class);
    /**
     * Used only after a failed start; stop waits at most this long, ten seconds, for the polling
     * thread.
     */
    public static final int STOP_TIMEOUT_MILLISECONDS = 10000;
    /**
     * Polling interval in milliseconds, so a change on disk reaches the listener roughly within
     * one second.
     */
    public static final int FILE_REFRESH_INTERVAL = 1000;
    public static final String CSV_EXTENSION_FILTER = ".csv";

    private final Path configPath;
    private final boolean developmentModeEnabled;
    private final DevelopmentFileChangeListener changeListener;
    private FileAlterationMonitor monitor;

    @Inject
    public DevelopmentDirectoryObserverService(
            @Named("illuminate_config_directory") Path configPath,
            @Named("illuminate_development_mode_enabled") boolean developmentModeEnabled,
            DevelopmentFileChangeListener changeListener
    ) {
        this.configPath = configPath;
        this.developmentModeEnabled = developmentModeEnabled;
        this.changeListener = changeListener;
    }

    @Override
    protected void startUp() throws Exception {
        if (!developmentModeEnabled) {
            LOG.debug("Illuminate Development mode is not active. Changes to development files will not be monitored.");
            return;
        }

        LOG.info("Illuminate development mode is active. Watching directory for changes: [{}]", configPath);

        // A monitor left from an earlier start is stopped before being replaced, so two polling
        // threads never run against the same listener.
        if (monitor != null) {
            LOG.warn("File change monitor is already initialized. Attempting to stop before restarting.");
            performStop();
        }

        monitor = new FileAlterationMonitor(FILE_REFRESH_INTERVAL);

        IOFileFilter fileFilter = FileFilterUtils.or(
                FileFilterUtils.suffixFileFilter(CSV_EXTENSION_FILTER, IOCase.INSENSITIVE),
                FileFilterUtils.suffixFileFilter(".tml", IOCase.INSENSITIVE),
                FileFilterUtils.suffixFileFilter(".toml", IOCase.INSENSITIVE)
        );

        // Directories must pass so the observer descends into subdirectories; a regular file
        // passes only with one of the three suffixes, matched case-insensitively, so "rules.CSV"
        // is watched but "rules.json" is not.
        IOFileFilter fileDirectoryFilter = FileFilterUtils.or(
                FileFilterUtils.directoryFileFilter(),
                FileFilterUtils.and(
                        FileFilterUtils.fileFileFilter(),
                        fileFilter
                )
        );

        FileAlterationObserver observer = new FileAlterationObserver(
                configPath.toFile(),
                fileDirectoryFilter
        );

        observer.addListener(changeListener);

        monitor.addObserver(observer);

        // A start failure is logged and not rethrown, so the service itself still starts; the
        // half-started monitor is stopped with the timeout and any error from that stop is
        // dropped.
        try {
            monitor.start();
        } catch (Exception e) {
            LOG.error("Failed to start File change observer.", e);
            try {
                monitor.stop(STOP_TIMEOUT_MILLISECONDS);
            } catch (Exception ignored) {}
        }
    }

    @Override
    protected void shutDown() throws Exception {
        // Same flag check as startUp, so a disabled service never reaches the "not initialized"
        // error in performStop.
        if (developmentModeEnabled) {
            performStop();
        }
    }

    /**
     * A null monitor means startUp never built one; that is only logged. Stop errors are logged
     * rather than thrown, so shutdown and a restart in startUp both carry on.
     */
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
