package org.zennoren.plugins.cloud.license;

import java.time.format.DateTimeFormatter;

import org.zennoren.plugins.license.api.License;
import org.zennoren.plugins.license.api.LicenseDailyUsage;
import org.graylog2.shared.utilities.StringUtils;

public class LicenseValidation {
    /**
     * Exactly one cluster ID is accepted. Both zero and two or more are rejected, and the message
     * reports the count.
     */
    public static void checkAmountOfClusterIds(LicenseDailyUsage license) {
        if (license.enterprise().clusterIds().size() != 1) {
            throw new IllegalArgumentException(StringUtils.f("This license is valid for %s cluster IDs. " +
                    "This is not supported by this command. You need to use a license which is valid for only a single cluster ID!", license.enterprise().clusterIds().size()));
        }
    }

    public static void checkLicenseExpired(License license) {
        if (license.isExpired()) {
            final String expirationDate = license.expirationDate().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
            throw new IllegalStateException(StringUtils.f("License expired at %s", expirationDate));
        }
    }

    /**
     * Expiry is checked first, so an expired license reports its expiry even if its cluster IDs
     * are also wrong. The cluster rule applies only to LicenseDailyUsage.
     */
    public static void checkValidLicense(License license) {
        checkLicenseExpired(license);
        if (license instanceof LicenseDailyUsage licenseDailyUsage) {
            checkAmountOfClusterIds(licenseDailyUsage);
        }
    }
}
