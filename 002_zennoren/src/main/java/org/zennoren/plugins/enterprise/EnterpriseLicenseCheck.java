/*
 * Answers whether an enterprise license is present and valid by asking the injected LicenseManager
 * about the enterprise license URI. As a singleton, it is shared by every export format that
 * injects it.
 */
package org.zennoren.plugins.enterprise;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.zennoren.plugins.license.LicenseCheck;
import org.zennoren.plugins.license.api.LicenseConstants;
import org.zennoren.plugins.license.api.LicenseManager;

@Singleton
public class EnterpriseLicenseCheck implements LicenseCheck {

    private final LicenseManager licenseManager;

    @Inject
    public EnterpriseLicenseCheck(LicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    @Override
    public boolean isValid() {
        return this.licenseManager.hasValidLicense(LicenseConstants.LICENSE_ENTERPRISE_URI);
    }

}
