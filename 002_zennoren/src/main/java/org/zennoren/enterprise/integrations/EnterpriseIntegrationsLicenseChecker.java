package org.zennoren.enterprise.integrations;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zennoren.enterprise.integrations.license.IntegrationsLicenseCheck;
import org.zennoren.plugins.license.EnterpriseLicenseChecker;
import org.zennoren.plugins.license.EnterpriseLicenseCheckerFactory;
import org.zennoren.plugins.license.api.LicenseConstants;

/**
 * Checks the enterprise integrations license for inputs, data adapters, outputs and notifications,
 * once on start and then periodically.
 */
@Singleton
public class EnterpriseIntegrationsLicenseChecker {
    private static final Logger LOG = LoggerFactory.getLogger(EnterpriseIntegrationsLicenseChecker.class);

    private final EnterpriseLicenseCheckerFactory licenseCheckerFactory;
    private final IntegrationsLicenseCheck licenseCheck;

    @Inject
    public EnterpriseIntegrationsLicenseChecker(EnterpriseLicenseCheckerFactory licenseCheckerFactory,
                                                IntegrationsLicenseCheck licenseCheck) {
        this.licenseCheckerFactory = licenseCheckerFactory;
        this.licenseCheck = licenseCheck;
    }

    public static String formatLicenseError(String name) {
        return "The " + name + " integration is disabled: no valid Enterprise Integrations license was found.";
    }

    /** True when the license is valid; otherwise the failure message is logged and notified. */
    public boolean checkLicenseStatus(String licenseCheckFailedMessage) {
        return checker(licenseCheckFailedMessage).checkLicenseStatus();
    }

    /**
     * True when the license is valid. The failure message is published as a system notification
     * only when asked; otherwise it is logged and the caller reports the refusal itself.
     */
    public boolean checkLicenseStatus(String licenseCheckFailedMessage, boolean publishNotification) {
        if (publishNotification) {
            return checkLicenseStatus(licenseCheckFailedMessage);
        }
        final boolean valid = licenseCheck.isValid();
        if (!valid) {
            LOG.error(licenseCheckFailedMessage);
        }
        return valid;
    }

    /** Checks the license periodically and calls back when it is no longer valid. */
    public EnterpriseLicenseChecker scheduleLicenseCheck(String licenseCheckFailedMessage,
                                                         EnterpriseLicenseChecker.InvalidLicenseCallback callback) {
        final EnterpriseLicenseChecker checker = checker(licenseCheckFailedMessage);
        checker.scheduleLicenseCheck(callback);
        return checker;
    }

    private EnterpriseLicenseChecker checker(String licenseCheckFailedMessage) {
        return licenseCheckerFactory.create(LicenseConstants.LICENSE_ENTERPRISE_INTEGRATIONS_URI.toString(),
                licenseCheckFailedMessage);
    }
}
