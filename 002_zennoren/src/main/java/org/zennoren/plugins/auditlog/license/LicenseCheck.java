/*
 * Reports whether the injected license manager holds a valid enterprise audit log license, by
 * passing it that one license constant.
 */
package org.zennoren.plugins.auditlog.license;

import jakarta.inject.Inject;

import org.zennoren.plugins.license.api.LicenseConstants;
import org.zennoren.plugins.license.api.LicenseManager;

public class LicenseCheck {

    private final LicenseManager licenseManager;

    @Inject
    public LicenseCheck(final LicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    public boolean isValid() {

        return licenseManager.hasValidLicense(LicenseConstants.LICENSE_ENTERPRISE_AUDITLOG_URI);
    }
}
