/*
 * Runs periodic Data Lake health checks: it checks the active backend's file system, for
 * file-system backends only, and then the Data Lake journal. The active backend is resolved once,
 * at construction, from the assisted DataLakeConfig, so an existing instance does not see later
 * backend changes. startMonitoring schedules the task and stopMonitoring cancels it; instances
 * come from the nested Factory.
 */
package org.zennoren.plugins.datalake;

import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.zennoren.plugins.datalake.backend.DataLakeBackendConfig;
import org.zennoren.plugins.datalake.backend.FSBackendSettingsDTO;
import org.zennoren.plugins.datalake.backendaccess.FSBackendMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataLakeHealthMonitor {
    private static final Logger LOG = LoggerFactory.getLogger(DataLakeHealthMonitor.class);
    private final FSBackendMonitor fsBackendMonitor;
    private final DataLakeJournalMonitor dataLakeJournalMonitor;
    private final ScheduledExecutorService schedulerExecutorService;
    /**
     * runningTask holds the scheduled future so stopMonitoring can cancel it; isRunning keeps
     * startMonitoring from scheduling a second task.
     */
    private ScheduledFuture<?> runningTask = null;
    private volatile boolean isRunning = false;
    private final DataLakeBackendConfig dataLakeBackendConfig;

    @Inject
    public DataLakeHealthMonitor(
            @Assisted DataLakeConfig dataLakeConfig,
            DataLakeBackendService backendService,
            FSBackendMonitor fsBackendMonitor,
            DataLakeJournalMonitor dataLakeJournalMonitor,
            @Named("daemonScheduler") ScheduledExecutorService schedulerExecutorService) {
        this.fsBackendMonitor = fsBackendMonitor;
        this.dataLakeJournalMonitor = dataLakeJournalMonitor;
        this.schedulerExecutorService = schedulerExecutorService;
        // Null when the configured backend id matches no stored backend; checkBackendSystem then
        // skips the backend check.
        this.dataLakeBackendConfig = backendService.getBackend(dataLakeConfig.activeBackend()).orElse(null);
    }

    public void startMonitoring() {

        if (isRunning) {
            LOG.warn("Data Lake health monitoring is already running");
            return;
        }

        LOG.debug("Starting Data Lake health monitoring");
        // An initial delay of 0 runs the checks at once. Under fixed delay, each run starts five
        // minutes after the previous one finishes, so runs never overlap.
        runningTask = schedulerExecutorService.scheduleWithFixedDelay(
                this::runChecks,
                0,
                5,
                TimeUnit.MINUTES
        );
        isRunning = true;
    }

    /**
     * Runtime exceptions from each check are logged here, so a failing check neither skips the
     * other check nor, under scheduleWithFixedDelay, suppresses later runs.
     */
    private void runChecks() {
        try {
            checkBackendSystem();
        } catch (RuntimeException e) {
            LOG.error("Data Lake backend health check failed", e);
        }
        try {
            dataLakeJournalMonitor.checkJournal();
        } catch (RuntimeException e) {
            LOG.error("Data Lake journal health check failed", e);
        }
    }

    private void checkBackendSystem() {

        if (dataLakeBackendConfig == null) {
            return;
        }

        // Only file-system backend settings are checked; other settings types are skipped without
        // logging.
        if (dataLakeBackendConfig.settings() instanceof FSBackendSettingsDTO fsBackendSettings) {
            fsBackendMonitor.checkBackendSystem(dataLakeBackendConfig.title(), fsBackendSettings);
        }
    }

    public void stopMonitoring() {
        if (runningTask != null && !runningTask.isCancelled()) {
            LOG.debug("Stopping Data Lake health monitoring");
            // cancel(true) also interrupts a check that is in progress.
            runningTask.cancel(true);
        }

        // Reset even when no task existed, so a later startMonitoring call can schedule again.
        isRunning = false;
    }

    public interface Factory {
        DataLakeHealthMonitor create(DataLakeConfig dataLakeConfig);
    }
}
