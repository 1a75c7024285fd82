/*
 * Builds EnterpriseLicenseChecker instances that share the injected scheduler, node id, license
 * manager and notification service. Each caller-supplied subject and message is checked before a
 * checker is built.
 */
package org.zennoren.plugins.license;

import com.google.common.base.Preconditions;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.concurrent.ScheduledExecutorService;

import javax.annotation.Nonnull;

import org.zennoren.plugins.license.api.LicenseManager;
import org.graylog2.notifications.NotificationService;
import org.graylog2.plugin.system.NodeId;

public class EnterpriseLicenseCheckerFactory {

	public static final String LICENSE_SUBJECT_PREFIX = "/license/enterprise/";

	private final ScheduledExecutorService scheduler;
	private final NodeId nodeId;
	private final LicenseManager licenseManager;
	private final NotificationService notificationService;

	@Inject
	public EnterpriseLicenseCheckerFactory(@Named("daemonScheduler") final ScheduledExecutorService scheduler,
												 final NodeId nodeId,
												 final LicenseManager licenseManager,
												 final NotificationService notificationService) {
		this.scheduler = scheduler;
		this.nodeId = nodeId;
		this.licenseManager = licenseManager;
		this.notificationService = notificationService;
	}

	public EnterpriseLicenseChecker create(@Nonnull final String licenseSubject,
								   final @Nonnull String licenseCheckFailedMessage) {

		// @Nonnull is not enforced at runtime, so these calls throw NullPointerException; the
		// message is checked before the subject.
		Preconditions.checkNotNull(licenseCheckFailedMessage);
		Preconditions.checkNotNull(licenseSubject);
		// The trailing slash counts: /license/enterprise/reports passes, while /license/enterprise
		// fails with IllegalArgumentException.
		Preconditions.checkArgument(licenseSubject.startsWith(LICENSE_SUBJECT_PREFIX), "The licenseSubject must start with the prefix [" + LICENSE_SUBJECT_PREFIX + "]");

		return new EnterpriseLicenseChecker(scheduler, nodeId, licenseManager,
				notificationService, licenseCheckFailedMessage, licenseSubject);

	}
}
