/*
 * Builds a new FileAlterationMonitor on each call, polling at the injected interval;
 * DevelopmentDirectoryObserverService calls it once per start.
 */
package org.zennoren.plugins.illuminate.development;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import org.apache.commons.io.monitor.FileAlterationMonitor;

public class FileAlterationMonitorFactory {
    /**
     * Milliseconds between directory scans, taken from the named configuration value.
     */
    private final int checkIntervalMillis;

    @Inject
    public FileAlterationMonitorFactory(
            @Named("illuminate_development_directory_check_interval_millis") int checkIntervalMillis) {
        this.checkIntervalMillis = checkIntervalMillis;
    }

    public FileAlterationMonitor create() {
        return new FileAlterationMonitor(checkIntervalMillis);
    }
}
