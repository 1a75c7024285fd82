package org.zennoren.plugins.license;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatCode;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import jakarta.ws.rs.ClientErrorException;
import jakarta.ws.rs.container.ResourceInfo;

import java.lang.reflect.Method;
import java.net.URI;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.zennoren.plugins.license.api.LicenseManager;
import org.zennoren.plugins.license.api.annotation.RequiresLicense;

/**
 * A licensed feature refuses unless an installed, valid license covers its subject or entitlement.
 */
class LicensedFeatureTest {
    private static final ZonedDateTime NOW = ZonedDateTime.now(ZoneOffset.UTC);
    private static final URI ENTERPRISE = URI.create("/license/enterprise");
    private static final URI ENTERPRISE_ARCHIVE = URI.create("/license/enterprise/archive");
    private static final URI SECURITY = URI.create("/license/security");

    private final TestLicenses licenses = new TestLicenses();
    private final LicenseTestServices services = new LicenseTestServices(licenses.parser());

    @AfterEach
    void stopServices() {
        services.close();
    }

    @Test
    void withoutLicensesEveryFeatureRefuses() {
        final LicenseManager licenseManager = services.licenseManager();

        assertThat(licenseManager.hasValidLicense(ENTERPRISE)).isFalse();
        assertThat(licenseManager.hasValidLicense(SECURITY)).isFalse();
        assertThatThrownBy(() -> filter(licenseManager, "enterpriseFeature"))
                .isInstanceOf(ClientErrorException.class)
                .satisfies(e -> assertThat(((ClientErrorException) e).getResponse().getStatus()).isEqualTo(402));
    }

    @Test
    void aFeatureOutsideTheInstalledLicenseRefuses() {
        services.licenseService.saveLicense(licenses.dailyLicense("/license/enterprise",
                Set.of(TestLicenses.CLUSTER_ID), NOW.minusDays(1), NOW.plusDays(30)));
        final LicenseManager licenseManager = services.licenseManager();

        assertThat(licenseManager.hasValidLicense(ENTERPRISE_ARCHIVE)).isTrue();
        assertThat(licenseManager.hasValidLicense(SECURITY)).isFalse();
        assertThatCode(() -> filter(licenseManager, "enterpriseFeature")).doesNotThrowAnyException();
        assertThatThrownBy(() -> filter(licenseManager, "securityFeature")).isInstanceOf(ClientErrorException.class);
    }

    @Test
    void aDrawdownLicenseOnlyCoversItsEntitlements() {
        services.licenseService.saveLicense(licenses.drawdownLicense(List.of("/license/enterprise", "traffic"),
                NOW.minusDays(1), NOW.plusDays(30)));
        final LicenseManager licenseManager = services.licenseManager();

        assertThat(licenseManager.hasValidLicense(ENTERPRISE)).isTrue();
        assertThat(licenseManager.hasValidLicense(SECURITY)).isFalse();
    }

    @Test
    void anInvalidInstalledLicenseRefuses() {
        services.licenseService.saveLicense(licenses.dailyLicense("/license/enterprise",
                Set.of("another-cluster"), NOW.minusDays(1), NOW.plusDays(30)));
        services.licenseService.saveLicense(licenses.dailyLicense("/license/security",
                Set.of(TestLicenses.CLUSTER_ID), NOW.minusDays(60), NOW.minusDays(1)));
        final LicenseManager licenseManager = services.licenseManager();

        assertThat(licenseManager.hasValidLicense(ENTERPRISE)).isFalse();
        assertThat(licenseManager.hasValidLicense(SECURITY)).isFalse();
    }

    private static void filter(LicenseManager licenseManager, String resourceMethod) throws Exception {
        final Method method = Resource.class.getDeclaredMethod(resourceMethod);
        final ResourceInfo resourceInfo = new ResourceInfo() {
            @Override
            public Method getResourceMethod() {
                return method;
            }

            @Override
            public Class<?> getResourceClass() {
                return Resource.class;
            }
        };
        new CheckLicenseFilter(resourceInfo, licenseManager).filter(null);
    }

    static class Resource {
        @RequiresLicense(subject = "/license/enterprise", message = "Enterprise license required")
        void enterpriseFeature() {
        }

        @RequiresLicense(subject = "/license/security", message = "Security license required")
        void securityFeature() {
        }
    }
}
