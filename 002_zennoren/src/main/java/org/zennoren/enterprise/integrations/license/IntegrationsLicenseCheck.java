package org.zennoren.enterprise.integrations.license;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.zennoren.plugins.license.LicenseCheck;
import org.zennoren.plugins.license.api.LicenseConstants;
import org.zennoren.plugins.license.api.LicenseManager;

/**
 * Valid exactly when the license manager reports a valid Enterprise Integrations license. Asked on
 * every call; nothing is cached or notified here.
 */
@Singleton
public class IntegrationsLicenseCheck implements LicenseCheck {
    private final LicenseManager licenseManager;

    @Inject
    public IntegrationsLicenseCheck(LicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    @Override
    public boolean isValid() {
        return licenseManager.hasValidLicense(LicenseConstants.LICENSE_ENTERPRISE_INTEGRATIONS_URI);
    }
}
