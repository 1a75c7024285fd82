/*
 * Answers a license check by asking the injected license manager whether a valid enterprise
 * license is held; nothing is cached, so each isValid call queries the manager again.
 */
package org.zennoren.plugins.enterprise;

import jakarta.inject.Inject;

import org.zennoren.plugins.license.LicenseCheck;
import org.zennoren.plugins.license.api.LicenseConstants;
import org.zennoren.plugins.license.api.LicenseManager;

public class ViewsLicenseCheck implements LicenseCheck {

    private final LicenseManager licenseManager;

    @Inject
    public ViewsLicenseCheck(LicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    @Override
    public boolean isValid() {
        return licenseManager.hasValidLicense(LicenseConstants.LICENSE_ENTERPRISE_URI);
    }
}
