/*
 * Reports whether the enterprise failure-handling feature is licensed by asking the injected
 * LicenseManager about one fixed license URI, holding no state beyond that manager.
 */
package org.zennoren.plugins.failure;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.zennoren.plugins.license.LicenseCheck;
import org.zennoren.plugins.license.api.LicenseConstants;
import org.zennoren.plugins.license.api.LicenseManager;

@Singleton
public class EnterpriseFailureHandlerLicenseCheck implements LicenseCheck {

    private final LicenseManager licenseManager;

    @Inject
    public EnterpriseFailureHandlerLicenseCheck(LicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    @Override
    public boolean isValid() {
        return licenseManager.hasValidLicense(LicenseConstants.LICENSE_ENTERPRISE_FAILURES_URI);
    }
}
