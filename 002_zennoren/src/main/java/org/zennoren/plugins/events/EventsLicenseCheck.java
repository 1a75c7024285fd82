package org.zennoren.plugins.events;

import jakarta.inject.Inject;

import org.zennoren.plugins.license.LicenseCheck;
import org.zennoren.plugins.license.api.LicenseConstants;
import org.zennoren.plugins.license.api.LicenseManager;

/**
 * Passes only when the license manager holds a valid Enterprise license; the correlation event
 * processor runs only then.
 */
public class EventsLicenseCheck implements LicenseCheck {
    private final LicenseManager licenseManager;

    @Inject
    public EventsLicenseCheck(LicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    @Override
    public boolean isValid() {
        return licenseManager.hasValidLicense(LicenseConstants.LICENSE_ENTERPRISE_URI);
    }
}
