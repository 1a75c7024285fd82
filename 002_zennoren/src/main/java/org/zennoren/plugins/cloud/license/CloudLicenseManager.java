package org.zennoren.plugins.cloud.license;

import com.google.common.collect.ImmutableList;

import jakarta.inject.Inject;

import java.net.URI;
import java.time.Clock;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.zennoren.plugins.license.DefaultLicenseManager;
import org.zennoren.plugins.license.LicenseChecker;
import org.zennoren.plugins.license.api.License;
import org.zennoren.plugins.license.api.LicenseConstants;
import org.zennoren.plugins.license.api.LicenseDailyUsage;
import org.zennoren.plugins.license.api.LicenseEnterprise;
import org.zennoren.plugins.license.api.LicenseListEntity;
import org.zennoren.plugins.license.api.LicenseManager;
import org.zennoren.plugins.license.api.LicenseStatus;
import org.zennoren.plugins.license.api.Licensee;
import org.graylog2.database.PaginatedList;
import org.graylog2.rest.models.tools.responses.PageListResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cloud license manager which provides a license for all enterprise features for cloud
 * instances and delegates all other license checks to
 * {@link DefaultLicenseManager}.
 */
public class CloudLicenseManager implements LicenseManager {
    private static final Logger LOG = LoggerFactory.getLogger(CloudLicenseManager.class);
    public static final String CLOUD_LICENSE_ID = "cloud";

    private final DefaultLicenseManager defaultLicenseManager;
    private final LicenseChecker licenseChecker;
    /**
     * Not final and package-visible so the clock can be replaced; every cloud license date and
     * expiresIn value is derived from it.
     */
    Clock clock = Clock.systemUTC();

    @Inject
    public CloudLicenseManager(DefaultLicenseManager defaultLicenseManager, LicenseChecker licenseChecker) {
        this.defaultLicenseManager = defaultLicenseManager;
        this.licenseChecker = licenseChecker;
    }

    @Override
    public boolean hasValidLicense(URI subject) {
        if (isEnterpriseSubject(subject)) {
            return true;
        }
        return defaultLicenseManager.hasUnexpiredLicense(subject);
    }

    @Override
    public Optional<LicenseStatus> getLicenseStatus(URI subject, boolean bypassCache) {
        if (isEnterpriseSubject(subject)) {
            return Optional.of(createCloudLicenseStatus());
        }

        return defaultLicenseManager.getLicenseStatus(subject, bypassCache);
    }

    /**
     * This is a substring match, so any URI whose text contains this path counts as enterprise,
     * including longer subjects. A null subject throws NullPointerException.
     */
    private boolean isEnterpriseSubject(URI subject) {
        return subject.toString().contains("/license/enterprise");
    }

    @Override
    public void checkStatus() {
        defaultLicenseManager.checkStatus();
        List<String> expiredLicenses = defaultLicenseManager.getLicenseStatuses().stream().filter(LicenseStatus::expired).map(licenseStatus -> licenseStatus.license().subject()).toList();
        if (!expiredLicenses.isEmpty()) {
            LOG.warn("Expired licenses: {}", expiredLicenses);
        }
    }

    @Override
    public Optional<License> getLicense(String id) {
        if (CLOUD_LICENSE_ID.equals(id)) {
            return Optional.of(createCloudLicense());
        }

        return defaultLicenseManager.getLicense(id);
    }

    @Override
    public Collection<License> getLicenses() {
        return ImmutableList.<License>builder()
                .addAll(defaultLicenseManager.getLicenses())
                .add(createCloudLicense())
                .build();
    }

    @Override
    public License saveLicense(String token) {
        return defaultLicenseManager.saveLicense(token);
    }

    @Override
    public License parseLicense(String token) {
        return defaultLicenseManager.parseLicense(token);
    }

    @Override
    public void removeLicense(String id) {
        defaultLicenseManager.removeLicense(id);
    }

    @Override
    public void removeContract(String id) {
        defaultLicenseManager.removeContract(id);
    }

    @Override
    public List<LicenseStatus> getLicenseStatuses() {
        return ImmutableList.<LicenseStatus>builder()
                .addAll(defaultLicenseManager.getLicenseStatuses())
                .add(createCloudLicenseStatus())
                .build();
    }

    @Override
    public Optional<LicenseStatus> getActiveLicenseStatus() {
        return getLicenseStatuses().stream()
                .filter(LicenseStatus::active)
                .filter(l -> l.trafficLimit() > 0)
                .sorted((l1, l2) -> l2.license().notBeforeDate().compareTo(l1.license().notBeforeDate()))
                .findFirst();
    }

    @Override
    public Optional<LicenseListEntity> getActiveLicenseEntity() {
        return defaultLicenseManager.getActiveLicenseEntity();
    }

    @Override
    public PageListResponse<LicenseListEntity> getLicenseStatusPaginated(String query, List<String> filters, int page, int perPage, String sort, String order) {
        // Pagination and total come from the stored licenses only. The appended cloud entry is not
        // counted, so a page can hold perPage + 1 entries.
        final PaginatedList<License> paginatedLicenses = defaultLicenseManager.getPaginatedLicences(query, filters, page, perPage, sort, order);
        final List<LicenseListEntity> entityList = paginatedLicenses.stream()
                .map(licenseChecker::checkLicenseStatus)
                .map(LicenseListEntity::new)
                .collect(Collectors.toList());

        // Added before sorting, so the cloud entry takes its place by the requested sort rather
        // than always being last.
        entityList.add(new LicenseListEntity(createCloudLicenseStatus()));
        return PageListResponse.create(query, paginatedLicenses.pagination(), paginatedLicenses.pagination().total(), sort, order, LicenseListEntity.sortEntityList(sort, order, entityList), LicenseListEntity.ATTRIBUTES, LicenseListEntity.DEFAULTS);
    }

    @Override
    public Optional<LicenseStatus> findReportLicenseStatus() {
        // This never yields the cloud license. If no report license is found, it falls back to the
        // stored security license status.
        return defaultLicenseManager.findReportLicenseStatus()
                .or(() -> defaultLicenseManager.getLicenseStatus(LicenseConstants.LICENSE_SECURITY_URI));
    }

    @Override
    public Optional<String> getToken(URI subject) {
        return defaultLicenseManager.getToken(subject);
    }

    @Override
    public Optional<ContractCheckoutInfo> checkoutContractInfo() {
        return defaultLicenseManager.checkoutContractInfo();
    }

    private LicenseStatus createCloudLicenseStatus() {
        // A single "now" feeds both the license dates and expiresIn, so expiresIn always equals
        // the full span. For example, with expiration at now + 356 days, expiresIn is exactly 356
        // days.
        final ZonedDateTime now = dateTimeNow();
        final LicenseDailyUsage cloudLicense = createCloudLicense(now);
        return LicenseStatus.builder()
                .license(cloudLicense)
                .expiresIn(Duration.between(now, cloudLicense.expirationDate()))
                .audience(cloudLicense.audience())
                .build();
    }

    private LicenseDailyUsage createCloudLicense() {
        return createCloudLicense(dateTimeNow());
    }

    /**
     * The limits use MAX_VALUE to mean effectively unlimited. The cluster ID set is empty and new
     * on each call, and remote checks are off.
     */
    private LicenseDailyUsage createCloudLicense(ZonedDateTime now) {
        return LicenseDailyUsage.builder()
                .version(1)
                .id(CLOUD_LICENSE_ID)
                .issuer("")
                .subject("/license/enterprise")
                .audience(Licensee.create("company", "name", "email"))
                .trial(false)
                .notBeforeDate(now)
                .issueDate(now)
                .expirationDate(now.plusDays(356))
                .enterprise(LicenseEnterprise.builder()
                        .clusterIds(new HashSet<>())
                        .numberOfNodes(Integer.MAX_VALUE)
                        .requireRemoteCheck(false)
                        .allowedRemoteCheckFailures(Integer.MAX_VALUE)
                        .trafficLimit(Long.MAX_VALUE)
                        .allowedTrafficViolations(Integer.MAX_VALUE)
                        .trafficCheckRange(Duration.ofDays(0))
                        .expirationWarningRange(Duration.ofDays(1))
                        .build())
                .build();
    }

    private ZonedDateTime dateTimeNow() {
        return ZonedDateTime.now(clock);
    }
}
