package org.zennoren.plugins.customization.license;

import jakarta.inject.Inject;

import java.net.URI;

import org.zennoren.plugins.license.api.LicenseManager;

public class CustomizationLicenseCheck {

    /**
     * The manager is asked on every call to isValid, and nothing is cached in this class.
     */
    private static final URI LICENSE_SUBJECT = URI.create("/license/enterprise/customization");

    private final LicenseManager licenseManager;

    @Inject
    public CustomizationLicenseCheck(LicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    /**
     * Uses {@link LicenseManager} to check if a valid license for the "/license/enterprise/customization" subject
     * exists.
     */
    public boolean isValid() {
        return licenseManager.hasValidLicense(LICENSE_SUBJECT);
    }
}
