/*
 * Reports the teams license as valid only when the license manager holds a valid license for the
 * enterprise teams URI; the security module binds it as an eager singleton.
 */
package org.zennoren.plugins.security;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.zennoren.plugins.license.LicenseCheck;
import org.zennoren.plugins.license.api.LicenseConstants;
import org.zennoren.plugins.license.api.LicenseManager;

@Singleton
public class TeamsLicenseCheck implements LicenseCheck {

    private final LicenseManager licenseManager;

    @Inject
    public TeamsLicenseCheck(LicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    @Override
    public boolean isValid() {
        // Delegates entirely to the license manager and keeps no state or caching here.
        return licenseManager.hasValidLicense(LicenseConstants.LICENSE_ENTERPRISE_TEAMS_URI );
    }
}
