/*
 * Asks the license manager whether one configured subject has a valid license. When it does not,
 * logs the configured message, publishes an urgent generic system notification and, on scheduled
 * runs, invokes an optional callback. scheduleLicenseCheck starts the periodic task,
 * shutdownLicenseCheckScheduler cancels it, and checkLicenseStatus can also be called directly for
 * a one-off check.
 */
package org.zennoren.plugins.license;

import jakarta.inject.Named;
import jakarta.validation.constraints.NotNull;

import java.net.URI;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.zennoren.plugins.license.api.LicenseManager;
import org.graylog2.notifications.Notification;
import org.graylog2.notifications.NotificationService;
import org.graylog2.plugin.system.NodeId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnterpriseLicenseChecker {

	private static final Logger LOG = LoggerFactory.getLogger(EnterpriseLicenseChecker.class);

	public static final int LICENSE_CHECK_PERIOD = 6;
	/**
	 * With period and unit together, the first run comes 6 hours after scheduling, then one every
	 * 6 hours.
	 */
	public static final TimeUnit LICENSE_CHECK_UNIT = TimeUnit.HOURS;
	public static final String SYSTEM_NOTIFICATION_TITLE = "Enterprise license issue";

	private final ScheduledExecutorService scheduler;
	private ScheduledFuture<?> licenseCheckFuture;
	private final LicenseManager licenseManager;
	private final NodeId nodeId;
	private final NotificationService notificationService;
	private final String licenseCheckFailedMessage;
	private final String licenseSubject;

	public EnterpriseLicenseChecker(@Named("daemonScheduler") final ScheduledExecutorService scheduler,
									final NodeId nodeId,
									final LicenseManager licenseManager,
									final NotificationService notificationService,
									@NotNull final String licenseCheckFailedMessage,
									@NotNull final String licenseSubject) {
		this.scheduler = scheduler;
		this.nodeId = nodeId;
		this.licenseManager = licenseManager;
		this.notificationService = notificationService;
		this.licenseCheckFailedMessage = licenseCheckFailedMessage;
		this.licenseSubject = licenseSubject;
	}

	public boolean checkLicenseStatus() {
		LOG.debug("Checking status of Enterprise license.");
		// With DefaultLicenseManager this reads the cached status map and does not refresh it.
		final boolean licenseIsValid = licenseIsValid();

		if (!licenseIsValid) {
			LOG.error(licenseCheckFailedMessage);

			final Notification notification = notificationService.buildNow()
					.addNode(nodeId.getNodeId())
					.addType(Notification.Type.GENERIC)
					.addSeverity(Notification.Severity.URGENT)
					.addDetail("title", SYSTEM_NOTIFICATION_TITLE)
					.addDetail("description", licenseCheckFailedMessage);

			// The notification carries this node's id and the caller's message as its description.
			notificationService.publishIfFirst(notification);
		}
		return licenseIsValid;
	}

	public void scheduleLicenseCheck(final InvalidLicenseCallback invalidLicenseCallback) {
		// The future is kept only so shutdown can cancel it. Under scheduleAtFixedRate, an
		// exception escaping run suppresses all later runs.
		this.licenseCheckFuture = scheduler.scheduleAtFixedRate(new EnterpriseLicenseChecker.PeriodicLicenseChecker(invalidLicenseCallback),
				LICENSE_CHECK_PERIOD, LICENSE_CHECK_PERIOD, LICENSE_CHECK_UNIT);
	}

	public void shutdownLicenseCheckScheduler() {
		// Null when scheduling never happened. cancel(false) lets a check already running finish.
		if (licenseCheckFuture != null) {
			licenseCheckFuture.cancel(false);
		}
	}

	public interface InvalidLicenseCallback {
		void executeAction();
	}

	public class PeriodicLicenseChecker implements Runnable {

		private final InvalidLicenseCallback invalidLicenseCallback;

		public PeriodicLicenseChecker(final InvalidLicenseCallback invalidLicenseCallback) {
			this.invalidLicenseCallback = invalidLicenseCallback;
		}

		@Override
		public void run() {
			LOG.debug("Checking license status.");

			// The callback runs only on an invalid result; a null callback is tolerated and just
			// logged.
			if (!checkLicenseStatus()) {
				if (this.invalidLicenseCallback != null) {
					this.invalidLicenseCallback.executeAction();
				} else {
					LOG.debug("A callback was not specified.");
				}
			} else {
				LOG.debug("A valid Enterprise license found.");
			}

		}
	}

	private boolean licenseIsValid() {
		LOG.debug("Checking scheduled license status.");
		// The subject is parsed on every check; a malformed subject makes URI.create throw
		// IllegalArgumentException.
		return licenseManager.hasValidLicense(URI.create(licenseSubject));
	}
}
