/*
 * Checks whether the license manager holds a valid license for the enterprise archive feature URI,
 * asking again on each isValid call rather than caching the answer.
 */
package org.zennoren.plugins.archive.license;

import jakarta.inject.Inject;

import org.zennoren.plugins.license.api.LicenseConstants;
import org.zennoren.plugins.license.api.LicenseManager;

public class ArchiveLicenseCheck {
    private final LicenseManager licenseManager;

    @Inject
    public ArchiveLicenseCheck(LicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    public boolean isValid() {
        return licenseManager.hasValidLicense(LicenseConstants.LICENSE_ENTERPRISE_ARCHIVE_URI);
    }
}
