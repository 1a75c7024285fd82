/*
 * Answers whether the customization feature is licensed by asking the injected LicenseManager
 * about a single license constant.
 */
package org.zennoren.plugins.customization.license;

import jakarta.inject.Inject;

import org.zennoren.plugins.license.api.LicenseConstants;
import org.zennoren.plugins.license.api.LicenseManager;

/**
 * This class checks the license for the customization plugin.
 */
public class CustomizationLicenseCheck {

    private final LicenseManager licenseManager;


    @Inject
    public CustomizationLicenseCheck(LicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    /**
     * Delegates fully, so the result reflects the license manager's state at each call.
     */
    public boolean isValid() {
        return licenseManager.hasValidLicense(LicenseConstants.LICENSE_ENTERPRISE_CUSTOMIZATION_URI);
    }

}
