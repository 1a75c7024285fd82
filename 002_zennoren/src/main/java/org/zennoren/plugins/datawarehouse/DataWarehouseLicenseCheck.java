/*
 * License check that reports the Data Warehouse feature as usable only while the injected license
 * manager holds a valid license for the enterprise license URI.
 */
package org.zennoren.plugins.datawarehouse;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.zennoren.plugins.license.LicenseCheck;
import org.zennoren.plugins.license.api.LicenseConstants;
import org.zennoren.plugins.license.api.LicenseManager;

@Singleton
public class DataWarehouseLicenseCheck implements LicenseCheck {

    private final LicenseManager licenseManager;

    @Inject
    public DataWarehouseLicenseCheck(final LicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    @Override
    public boolean isValid() {
        // Nothing is cached here; each call asks the license manager again.
        return licenseManager.hasValidLicense(LicenseConstants.LICENSE_ENTERPRISE_URI);
    }
}
