package org.zennoren.plugins.securityapp.util;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.net.URI;
import java.util.Arrays;
import java.util.concurrent.ScheduledExecutorService;

import org.zennoren.plugins.license.api.LicenseConstants;
import org.zennoren.plugins.license.api.LicenseManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityLicenseInstalledTaskRunner {

    private static final Logger LOG = LoggerFactory.getLogger(SecurityLicenseInstalledTaskRunner.class);

    private final ScheduledExecutorService scheduler;
    private final LicenseManager licenseManager;

    /**
     * Helper class which allows executing tasks only in case a required Graylog license is installed.
     */
    @Inject
    public SecurityLicenseInstalledTaskRunner(@Named("daemonScheduler") ScheduledExecutorService scheduler,
                                              LicenseManager licenseManager) {
        this.scheduler = scheduler;
        this.licenseManager = licenseManager;
    }

    /**
     * Runs a given task only in case the user has provided a valid security or enterprise license.
     * Schedules the task to be run immediately. Validations for licenses happen asynchronously each time the task is scheduled.
     * Task scheduling happens asynchronously as well.
     *
     * @param task task to be executed when a valid license has been found
     */
    public void runIlluminateLicenseInstalledTask(Runnable task) {
        runTaskWithAnyLicense(
                task,
                "A valid Illuminate license was not found.",
                LicenseConstants.LICENSE_SECURITY_URI,
                LicenseConstants.LICENSE_ENTERPRISE_URI);
    }

    /**
     * Runs a given task only in case the user has provided a valid security license.
     * Schedules the task to be run immediately. Validations for licenses happen asynchronously each time the task is scheduled.
     * Task scheduling happens asynchronously as well.
     *
     * @param task task to be executed when a valid security license has been found
     */
    public void runSecurityLicenseInstalledTask(Runnable task) {
        runTaskWithAnyLicense(
                task,
                "A valid security license was not found.",
                LicenseConstants.LICENSE_SECURITY_URI
        );
    }

    /**
     * Returns as soon as the job is queued. The license check runs on the scheduler thread on
     * every call, not at construction.
     */
    private void runTaskWithAnyLicense(Runnable task, String missingLicenseMessage, URI... subjects) {
        scheduler.submit(() -> {
            // License status is checked first, then each subject is looked up.
            licenseManager.checkStatus();
            // Any one matching subject is enough. With no subjects, anyMatch is false and the task
            // never runs.
            final boolean hasRequiredLicense = Arrays.stream(subjects)
                    .anyMatch(licenseManager::hasValidLicense);

            if (!hasRequiredLicense) {
                // A missing license drops the task and is logged only at debug level.
                LOG.debug(missingLicenseMessage);
                return;
            }

            // The Future from submit is discarded, so an exception thrown by the task is held in
            // it and never logged.
            task.run();
        });
    }
}
