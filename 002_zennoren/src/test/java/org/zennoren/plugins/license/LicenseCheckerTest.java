package org.zennoren.plugins.license;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.zennoren.plugins.license.api.License;
import org.zennoren.plugins.license.api.LicenseStatus;
import org.zennoren.plugins.license.jwt.JwtLicenseParser;

/**
 * A license is only valid while it has not expired and when it covers this cluster.
 */
class LicenseCheckerTest {
    private static final ZonedDateTime NOW = ZonedDateTime.now(ZoneOffset.UTC);

    private final TestLicenses licenses = new TestLicenses();
    private final JwtLicenseParser parser = licenses.parser();
    private final LicenseTestServices services = new LicenseTestServices(parser);

    @AfterEach
    void stopServices() {
        services.close();
    }

    private LicenseStatus statusOf(String token) {
        final License license = parser.parse(token);
        return services.licenseChecker.checkLicenseStatus(license, NOW);
    }

    @Test
    void aCurrentLicenseForThisClusterIsValid() {
        final LicenseStatus status = statusOf(licenses.dailyLicense("/license/enterprise",
                Set.of(TestLicenses.CLUSTER_ID), NOW.minusDays(1), NOW.plusDays(30)));

        assertThat(status.valid()).isTrue();
    }

    @Test
    void anExpiredLicenseIsNotValid() {
        final LicenseStatus status = statusOf(licenses.dailyLicense("/license/enterprise",
                Set.of(TestLicenses.CLUSTER_ID), NOW.minusDays(60), NOW.minusSeconds(1)));

        assertThat(status.expired()).isTrue();
        assertThat(status.valid()).isFalse();
    }

    @Test
    void aLicenseForAnotherClusterIsNotValid() {
        final LicenseStatus status = statusOf(licenses.dailyLicense("/license/enterprise",
                Set.of("another-cluster"), NOW.minusDays(1), NOW.plusDays(30)));

        assertThat(status.clusterNotCovered()).isTrue();
        assertThat(status.valid()).isFalse();
    }
}
