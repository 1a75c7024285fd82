package org.zennoren.plugins.illuminate.processing.state;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Singleton;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.graylog2.shared.utilities.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ProcessingRestartService {
    private final Logger LOG = LoggerFactory.getLogger(ProcessingRestartService.class);

    private final ProcessingConfigurationManager configurationManager;
    private final ScheduledExecutorService executor;
    private final AtomicBoolean restartInProgress;
    private final AtomicInteger pendingRestarts = new AtomicInteger(0);

    @Inject
    public ProcessingRestartService(@Named("illuminate-installer") ScheduledExecutorService executor,
                                    ProcessingConfigurationManager configurationManager) {
        this.configurationManager = configurationManager;
        this.executor = executor;
        this.restartInProgress = new AtomicBoolean(false);
    }
    

    /**
     * Submit a background restart of the processing configuration.
     * <p>
     * Once submitted, the status can be checked using {@link #getRestartInProgress()}.
     */
    public void submitBackgroundRestart() {
        try {
            LOG.info("Initiating reload of Illuminate processing configuration...");
            // Set before submitting, so a status check right after this call already reports a
            // restart. The finally block clears it once no other restart is pending.
            synchronized (pendingRestarts) {
                pendingRestarts.incrementAndGet();
                restartInProgress.set(true);
            }
            // Concurrent submissions are all accepted. Because restart() is synchronized they run
            // one after another, and only the last to finish clears the flag.
            executor.submit(() -> {
                try {
                    configurationManager.restart();
                    LOG.info("Illuminate restart completed successfully.");
                } catch (Exception restartException) {
                    LOG.error("An error occurred restarting Illuminate processing: [{}]", ExceptionUtils.formatMessageCause(restartException), restartException);
                } finally {
                    finishRestart();
                }
            });
        } catch (Exception e) {
            // A submission failure, such as rejection by a shut-down executor, clears the flag so
            // callers do not wait on a restart that never runs.
            finishRestart();
            LOG.error("Failed to submit Illuminate installation task.", e);
        }
    }

    private void finishRestart() {
        synchronized (pendingRestarts) {
            if (pendingRestarts.decrementAndGet() == 0) {
                restartInProgress.set(false);
            }
        }
    }
    
    /**
     * @return true if a restart task is currently in progress
     */
    public boolean getRestartInProgress() {
        // This reports only whether a restart is running. False does not mean the last restart
        // succeeded.
        final boolean restartStatus = this.restartInProgress.get();
        LOG.debug("Illuminate restart is currently [{}].", restartStatus ? "in progress" : "complete");
        return restartStatus;
    }
}
