/*
 * Checks the enterprise license, both on demand and every 24 hours on an injected daemon
 * scheduler. When the license is invalid it logs the given message and builds an urgent generic
 * notification tied to this node. checkLicenseStatus does a single check and returns the result,
 * leaving any reaction to the caller. scheduleLicenseCheck wraps that check in
 * PeriodicLicenseChecker. shutdownLicenseCheckScheduler cancels the task, so it must follow
 * scheduleLicenseCheck.
 */
package org.zennoren.enterprise.integrations.outputs.forwarder;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.zennoren.enterprise.integrations.license.IntegrationsLicenseCheck;
import org.graylog2.notifications.Notification;
import org.graylog2.notifications.NotificationService;
import org.graylog2.plugin.system.NodeId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ForwarderLicenseChecker {
    private static final Logger LOG = LoggerFactory.getLogger(ForwarderLicenseChecker.class);
    public static final int LICENSE_CHECK_PERIOD = 24;
    public static final TimeUnit LICENSE_CHECK_UNIT = TimeUnit.HOURS;
    public static final String SYSTEM_NOTIFICATION_TITLE = "Forwarder license issue";

    private final ScheduledExecutorService scheduler;
    /**
     * Null until scheduleLicenseCheck runs. A second scheduling call replaces this reference, so
     * shutdown then cancels only the most recent task.
     */
    private ScheduledFuture<?> licenseCheckFuture;
    private final IntegrationsLicenseCheck licenseCheck;
    private final NodeId nodeId;
    private final NotificationService notificationService;

    @Inject
    public ForwarderLicenseChecker(@Named("daemonScheduler") final ScheduledExecutorService scheduler,
                                   final NodeId nodeId,
                                   final IntegrationsLicenseCheck licenseCheck,
                                   final NotificationService notificationService) {
        this.scheduler = scheduler;
        this.nodeId = nodeId;
        this.licenseCheck = licenseCheck;
        this.notificationService = notificationService;
    }

    /**
     * The same message is used for the error log and the notification description. The
     * notification goes through publishIfFirst rather than a plain publish.
     */
    public boolean checkLicenseStatus(final String licenseCheckFailedMessage) {
        LOG.debug("Checking status of Enterprise license.");
        final boolean licenseIsValid = licenseCheck.isValid();
        if (!licenseIsValid) {
            LOG.error(licenseCheckFailedMessage);

            final Notification notification = notificationService.buildNow()
                    .addNode(nodeId.getNodeId())
                    .addType(Notification.Type.GENERIC)
                    .addSeverity(Notification.Severity.URGENT)
                    .addDetail("title", SYSTEM_NOTIFICATION_TITLE)
                    .addDetail("description", licenseCheckFailedMessage);
            notificationService.publishIfFirst(notification);
        }
        return licenseIsValid;
    }

    /**
     * Schedules a license check at predetermined time intervals.
     * The check will take place after LICENSE_CHECK_PERIOD and LICENSE_CHECK_UNIT.
     */
    public void scheduleLicenseCheck(final String licenseCheckFailedMessage) {
        // The initial delay equals the period, so the first scheduled check runs 24 hours after
        // this call rather than at once. Under ScheduledExecutorService rules, an exception
        // escaping run stops all later runs.
        this.licenseCheckFuture = this.scheduler.scheduleAtFixedRate(
                new PeriodicLicenseChecker(licenseCheckFailedMessage),
                LICENSE_CHECK_PERIOD,
                LICENSE_CHECK_PERIOD,
                LICENSE_CHECK_UNIT);
    }

    public void shutdownLicenseCheckScheduler() {
        // Passing false lets a check that is already running finish.
        this.licenseCheckFuture.cancel(false);
    }

    /**
     * Being a non-static inner class, it calls the enclosing instance's checkLicenseStatus and so
     * shares its notifier and node id.
     */
    public class PeriodicLicenseChecker implements Runnable {
        private String licenseCheckFailedMessage;

        public PeriodicLicenseChecker(final String licenseCheckFailedMessage) {
            this.licenseCheckFailedMessage = licenseCheckFailedMessage;
        }

        public void run() {
            LOG.debug("Checking Forwarder Output license status.");
            // Invalid licenses are already logged and notified inside checkLicenseStatus, so only
            // the valid case is logged here.
            final boolean licenseIsValid = checkLicenseStatus(licenseCheckFailedMessage);
            if (licenseIsValid) {
                LOG.debug("A valid Enterprise license found. Forwarder will continue to run.");
            }
        }
    }
}
