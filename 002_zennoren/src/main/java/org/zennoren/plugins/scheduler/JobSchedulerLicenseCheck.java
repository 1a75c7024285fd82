package org.zennoren.plugins.scheduler;

import jakarta.inject.Inject;

import org.zennoren.plugins.license.LicenseCheck;
import org.zennoren.plugins.license.api.LicenseConstants;
import org.zennoren.plugins.license.api.LicenseManager;

/**
 * Passes when the license manager holds a valid enterprise license; the job scheduler then runs
 * jobs on every node.
 */
public class JobSchedulerLicenseCheck implements LicenseCheck {
    private final LicenseManager licenseManager;

    @Inject
    public JobSchedulerLicenseCheck(LicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    @Override
    public boolean isValid() {
        return licenseManager.hasValidLicense(LicenseConstants.LICENSE_ENTERPRISE_URI);
    }
}
