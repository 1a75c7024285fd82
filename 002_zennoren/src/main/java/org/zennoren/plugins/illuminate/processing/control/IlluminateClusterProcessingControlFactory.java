/*
 * Builds processing controls, one per authorization token, that extend the host's
 * ClusterProcessingControl. They can start a background restart of Illuminate processing and then
 * block until it ends. The factory holds the server status, the restart service, the poll interval
 * and the retry count, and each control is an inner instance that reads them from its factory.
 * Callers submit the restart first and then wait, since the wait only polls the restart service's
 * in-progress flag.
 */
package org.zennoren.plugins.illuminate.processing.control;

import com.github.joschi.jadconfig.util.Duration;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Singleton;

import org.zennoren.plugins.illuminate.IlluminateConfiguration;
import org.zennoren.plugins.illuminate.processing.state.ProcessingRestartService;
import org.graylog2.plugin.ServerStatus;
import org.graylog2.system.processing.control.ClusterProcessingControl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.graylog2.shared.utilities.StringUtils.f;

/**
 * Makes the processing controls that an Illuminate installation uses: the host's pause, drain and
 * resume of message processing, plus a restart of Illuminate processing that is waited for.
 */
@Singleton
public class IlluminateClusterProcessingControlFactory {
    private static final Logger LOG = LoggerFactory.getLogger(IlluminateClusterProcessingControlFactory.class);

    private final ServerStatus serverStatus;
    private final ProcessingRestartService restartService;
    private final Duration restartInterval;
    private final int restartMaxRetries;

    @Inject
    public IlluminateClusterProcessingControlFactory(ServerStatus serverStatus,
                                                     ProcessingRestartService restartService,
                                                     @Named(IlluminateConfiguration.ILLUMINATE_INSTALL_RESTART_INTERVAL) Duration restartInterval,
                                                     @Named(IlluminateConfiguration.ILLUMINATE_INSTALL_RESTART_MAX_RETRIES) int restartMaxRetries) {
        this.serverStatus = serverStatus;
        this.restartService = restartService;
        this.restartInterval = restartInterval;
        this.restartMaxRetries = restartMaxRetries;
    }

    public IlluminateClusterProcessingControl create(String authorizationToken) {
        return new IlluminateClusterProcessingControl(authorizationToken);
    }

    /**
     * Non-static, so every control shares the factory's restart service and timing settings. The
     * token and server status go to the host's constructor.
     */
    public class IlluminateClusterProcessingControl extends ClusterProcessingControl {

        IlluminateClusterProcessingControl(String authorizationToken) {
            super(authorizationToken, IlluminateClusterProcessingControlFactory.this.serverStatus);
        }

        /** Starts a background restart of Illuminate processing; waitForIlluminateProcessingRestart waits for it. */
        public void submitRestartIlluminateProcessingRequest() {
            LOG.info("Submitting a restart of Illuminate processing.");
            restartService.submitBackgroundRestart();
        }

        /**
         * Checks every restart interval whether the restart has finished, the configured number of
         * retries and once more after the last interval; throws IlluminateRestartFailureException
         * when it is still running.
         */
        public void waitForIlluminateProcessingRestart() {
            // The loop checks and then sleeps, restartMaxRetries + 1 times, and one last check
            // follows the final sleep. With 3 retries and 5 seconds, the checks fall at 0, 5, 10,
            // 15 and 20 seconds, five in all.
            for (int attempt = 0; attempt <= restartMaxRetries; attempt++) {
                if (!restartService.getRestartInProgress()) {
                    return;
                }
                try {
                    Thread.sleep(restartInterval.toMilliseconds());
                } catch (InterruptedException e) {
                    // Restores the interrupt flag before failing, so code further up can still see
                    // that the thread was interrupted.
                    Thread.currentThread().interrupt();
                    throw new IlluminateRestartFailureException("Interrupted while waiting for the Illuminate processing restart.");
                }
            }
            if (!restartService.getRestartInProgress()) {
                return;
            }
            // restartMaxRetries + 2 matches the number of checks made: those in the loop plus the
            // one after it.
            throw new IlluminateRestartFailureException(f("Illuminate processing did not restart after %d checks, %s apart.",
                    restartMaxRetries + 2, restartInterval));
        }
    }
}
