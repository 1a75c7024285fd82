package org.zennoren.plugins.cloud.license;

import com.google.common.base.MoreObjects;

import jakarta.inject.Inject;

import java.io.File;

import org.zennoren.plugins.license.api.License;
import org.zennoren.plugins.license.api.LicenseService;
import org.graylog2.shared.utilities.StringUtils;

public class LicenseJwtHelper {
    private final LicenseService licenseService;

    @Inject
    public LicenseJwtHelper(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    public String readJwtFromFile(File licenseFile) {
        return LicenseFileReader.read(licenseFile);
    }

    /**
     * Any parse failure is rethrown as IllegalArgumentException with the cause kept. When the
     * cause has no message, its class name is shown instead.
     */
    public License parse(String jwt) {
        final License license;
        try {
            license = licenseService.parseLicense(jwt);
        } catch (Exception e) {
            throw new IllegalArgumentException(
                    StringUtils.f("Unable to parse license from jwt. Check if required fields are missing: %s.",
                            MoreObjects.firstNonNull(e.getMessage(), e.getClass().getCanonicalName())), e);
        }
        return license;
    }
}
