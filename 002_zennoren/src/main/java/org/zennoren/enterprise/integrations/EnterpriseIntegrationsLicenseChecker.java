package org.zennoren.enterprise.integrations;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.zennoren.plugins.license.EnterpriseLicenseChecker;
import org.zennoren.plugins.license.EnterpriseLicenseCheckerFactory;
import org.zennoren.plugins.license.api.LicenseConstants;

/**
 * Checks the enterprise integrations license for inputs, data adapters, outputs and notifications,
 * once on start and then periodically.
 */
@Singleton
public class EnterpriseIntegrationsLicenseChecker {
    private final EnterpriseLicenseCheckerFactory licenseCheckerFactory;

    @Inject
    public EnterpriseIntegrationsLicenseChecker(EnterpriseLicenseCheckerFactory licenseCheckerFactory) {
        this.licenseCheckerFactory = licenseCheckerFactory;
    }

    public static String formatLicenseError(String name) {
        return "The " + name + " integration is disabled: no valid Enterprise Integrations license was found.";
    }

    /** True when the license is valid; otherwise the failure message is logged and notified. */
    public boolean checkLicenseStatus(String licenseCheckFailedMessage) {
        return checker(licenseCheckFailedMessage).checkLicenseStatus();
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
