/*
 * Reports whether an enterprise report license is present by asking the injected LicenseManager
 * about the fixed report license URI constant.
 */
package org.zennoren.plugins.report.license;

import jakarta.inject.Inject;

import org.zennoren.plugins.license.api.LicenseConstants;
import org.zennoren.plugins.license.api.LicenseManager;

public class ReportLicenseCheck {
    private final LicenseManager licenseManager;

    @Inject
    public ReportLicenseCheck(LicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    public boolean isValid() {
        return licenseManager.hasValidLicense(LicenseConstants.LICENSE_ENTERPRISE_REPORT_URI);
    }
}
