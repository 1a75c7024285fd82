/*
 * Asks LicenseManager on every call whether a valid license exists for the security license URI.
 * isValid and hasValidLicense return the same answer, so LicenseCheck callers and direct callers
 * see identical results.
 */
package org.zennoren.plugins.securityapp;

import jakarta.inject.Inject;

import org.zennoren.plugins.license.LicenseCheck;
import org.zennoren.plugins.license.api.LicenseConstants;
import org.zennoren.plugins.license.api.LicenseManager;

public class SecurityLicenseChecker implements LicenseCheck {
    LicenseManager licenseManager;

    @Inject
    public SecurityLicenseChecker(LicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    public boolean hasValidLicense() {
        return licenseManager.hasValidLicense(LicenseConstants.LICENSE_SECURITY_URI);
    }

    @Override
    public boolean isValid() {
        return hasValidLicense();
    }
}
