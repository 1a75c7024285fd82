/*
 * Works out the status of the licenses in force. checkStatus picks one license per subject through
 * collectActiveLicenses, evaluates each at a single UTC instant and marks the result active.
 * checkLicenseStatus computes expiry figures for any license, and for DailyLicense only it copies
 * trial and audience and runs checkViolations. That method checks the cluster ID against the
 * license, then the version-specific limits. Those checks read cluster config, the active node
 * count and daily traffic histograms, set flags on the shared status builder, and return counts
 * that decide the violated flag.
 */
package org.zennoren.plugins.license;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;

import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.zennoren.plugins.license.api.DailyLicense;
import org.zennoren.plugins.license.api.License;
import org.zennoren.plugins.license.api.LicenseEnterprise;
import org.zennoren.plugins.license.api.LicenseService;
import org.zennoren.plugins.license.api.LicenseStatus;
import org.zennoren.plugins.license.api.Licensee;
import org.zennoren.plugins.license.mongo.LicenseReportStatus;
import org.graylog2.cluster.NodeService;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.graylog2.plugin.cluster.ClusterId;
import org.graylog2.system.traffic.TrafficCounterService;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseChecker {
    private static final Logger LOG = LoggerFactory.getLogger(LicenseChecker.class);

    private final LicenseService licenseService;
    private final TrafficCounterService trafficCounterService;
    private final ClusterConfigService clusterConfigService;
    private final NodeService nodeService;

    @Inject
    public LicenseChecker(LicenseService licenseService,
                          TrafficCounterService trafficCounterService,
                          ClusterConfigService clusterConfigService,
                          NodeService nodeService) {
        this.licenseService = licenseService;
        this.trafficCounterService = trafficCounterService;
        this.clusterConfigService = clusterConfigService;
        this.nodeService = nodeService;
    }

    public ImmutableMap<String, LicenseStatus> checkStatus() {
        final ImmutableMap.Builder<String, LicenseStatus> statuses = ImmutableMap.builder();

        // One instant for every subject keeps results comparable, though collectActiveLicenses
        // reads its own clock for selection.
        final ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        // The license picked for a subject is the one in force for it.
        collectActiveLicenses().forEach((subject, license) -> statuses.put(subject,
                checkLicenseStatus(license, now).toBuilder().active(true).build()));

        return statuses.build();
    }

    public LicenseStatus checkLicenseStatus(License license) {
        return checkLicenseStatus(license, ZonedDateTime.now(ZoneOffset.UTC));
    }

    public LicenseStatus checkLicenseStatus(License license, ZonedDateTime now) {
        // The traffic limit is copied from any license type; audience and trial come only from
        // DailyLicense below.
        final LicenseStatus.Builder status = LicenseStatus.builder().license(license).trafficLimit(license.trafficLimit());

        // isAfter is strict: at the exact expiration instant the license still counts as
        // unexpired, with zero expiresIn. Ten days past expiry gives expired, expiredSince of ten
        // days and expiresIn of zero.
        if (now.isAfter(license.expirationDate())) {
            LOG.debug("License expired: {}", license);
            status.expired(true);
            status.expiredSince(Duration.between(license.expirationDate(), now));
            status.expiresIn(Duration.ofDays(0));
        } else {
            Duration expiresIn = Duration.between(now, license.expirationDate());
            status.expiresIn(expiresIn);
            // toDays truncates, so 3 days 20 hours left counts as 3 and, against a 7-day warning
            // range, sets expirationUpcoming; only DailyLicense gets this warning.
            if (license instanceof DailyLicense dailyLicense
                    && expiresIn.toDays() <= dailyLicense.enterprise().expirationWarningRange().toDays()) {
                LOG.debug("License expires soon: {}", license);
                status.expirationUpcoming(true);
            }
        }

        if (license instanceof DailyLicense dailyLicense) {
            status.trial(dailyLicense.trial()).audience(dailyLicense.audience());
            checkViolations(dailyLicense, status);
        } else {
            // Draw-down licenses name no licensee and carry no enterprise limits: their traffic is
            // accounted by the contract checkout.
            status.audience(Licensee.create("", "", ""));
        }

        return status.build();
    }

    /**
     * Prefixes the message and passes the args to SLF4J placeholders at warn level.
     */
    private void logViolation(String message, Object... args) {
        LOG.warn("License violation - " + message, args);
    }

    private void checkViolations(DailyLicense license, LicenseStatus.Builder status) {
        int violations = 0;

        // A missing cluster ID throws out of checkLicenseStatus and so out of checkStatus; it is
        // not reported as a violation.
        final ClusterId clusterId = clusterConfigService.get(ClusterId.class);
        if (clusterId == null || Strings.isNullOrEmpty(clusterId.clusterId())) {
            // clusterId should not be null or empty
            throw new IllegalStateException("Missing or empty Cluster ID. This should not happen.");
        }
        // Both sides are lowercased with a fixed locale, so ABC-1 on the cluster matches abc-1 in
        // the license.
        final String clusterIdString = clusterId.clusterId().toLowerCase(Locale.ENGLISH);
        final Set<String> licenseClusterIds = license.enterprise().clusterIds().stream()
                .map(id -> id.toLowerCase(Locale.ENGLISH))
                .collect(Collectors.toSet());
        if (!licenseClusterIds.contains(clusterIdString)) {
            // unlicensed cluster ID violates the license
            logViolation("Cluster ID {} not licensed", clusterId.clusterId());
            violations += 1;
            status.clusterNotCovered(true);
        }

        // check license requirements
        if (license.version() == 1) {
            // Version 1 gets the node-count check; every other version gets the traffic and
            // remote-check tests.
            violations += checkV1Violations(license, status);
        } else {
            violations += checkV2Violations(license, status);
        }

        // Only counted violations set violated; flags such as expirationUpcoming or nodesExceeded
        // alone leave it false.
        if (violations > 0) {
            status.violated(true);
        }
    }

    /**
     * Sets nodesExceeded when more nodes are active than licensed, e.g. 4 against 3, but returns
     * 0, so it adds nothing to the count.
     */
    private int checkV1Violations(DailyLicense license, LicenseStatus.Builder status) {
        final int nodeCount = nodeService.allActive().size();
        final int numberOfNodes = license.enterprise().numberOfNodes();
        if (nodeCount > numberOfNodes) {
            logViolation("There are currently {} active nodes but only {} are allowed", nodeCount, numberOfNodes);
            status.nodesExceeded(true);
        }
        return 0;
    }

    private int checkV2Violations(DailyLicense license, LicenseStatus.Builder status) {
        LicenseEnterprise enterprise = license.enterprise();
        int violations = 0;
        // count the occurrences of days when there were more bytes stored than expected

        final TrafficCounterService.TrafficHistogram dailyTraffic =
                trafficCounterService.clusterTrafficOfLastDays(
                        org.joda.time.Duration.millis(enterprise.trafficCheckRange().toMillis()),
                        TrafficCounterService.Interval.DAILY);
        // Keeps days whose byte total is strictly above the limit, oldest first, and reports them
        // on the status whether or not the allowance is exceeded.
        final List<DateTime> violationDays = dailyTraffic.output().entrySet()
                .stream()
                .filter(bytesDay -> bytesDay.getValue() > enterprise.trafficLimit())
                .map(java.util.Map.Entry::getKey)
                .sorted()
                .toList();
        status.trafficLimitViolations(violationDays);
        final long trafficLimitViolations = violationDays.size();
        // The comparison is strict: with 5 allowed violations, 5 bad days pass and 6 set
        // trafficExceeded.
        if (trafficLimitViolations > enterprise.allowedTrafficViolations()) {
            logViolation("Daily traffic limit of {} bytes has been violated more than {} times in the last {} days",
                    enterprise.trafficLimit(), enterprise.allowedTrafficViolations(),
                    enterprise.trafficCheckRange().toDays());
            violations += 1;
            status.trafficExceeded(true);
        }

        // check if there was an irregular backend response
        LicenseReportStatus reportStatus = clusterConfigService.getOrDefault(LicenseReportStatus.class, LicenseReportStatus.initial());
        // The stored report status defaults to its initial value. Consecutive failures only count
        // when the license requires remote checks; with a limit of 3, a fourth failure in a row is
        // a violation.
        if (enterprise.requireRemoteCheck()) {
            int reportFailLimit = enterprise.allowedRemoteCheckFailures();
            if (reportStatus.consecutiveFailures() > reportFailLimit) {
                logViolation("Failed to report license status to Graylog, Inc. - consecutive failures: {}, limit: {}",
                        reportStatus.consecutiveFailures(), reportFailLimit);
                violations += 1;
                status.remoteChecksFailed(true);
            }
        }
        // Irregular traffic is logged but neither counted nor flagged on the status.
        if (reportStatus.trafficIrregular()) {
            logViolation("Detected irregular traffic records");
        }

        return violations;
    }

    /**
     * For each subject, this drops licenses whose notBeforeDate is not yet strictly past and
     * orders the rest newest issueDate first. It takes the newest unexpired one, or failing that
     * the newest started one even though it has expired. Subjects with no started license get no
     * entry, so checkStatus returns nothing for them.
     */
    private ImmutableMap<String, License> collectActiveLicenses() {
        final ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        final ImmutableMultimap<String, License> licensesBySubject = licenseService.getLicensesBySubject();
        final ImmutableMap.Builder<String, License> licensesBuilder = ImmutableMap.builder();

        licensesBySubject.keySet().forEach(subject -> {
            // collect a list of licenses that already started and collect them in descending order of the issue date
            final List<License> startedLicenses = licensesBySubject.get(subject)
                    .stream()
                    .filter(license -> now.isAfter(license.notBeforeDate()))
                    .sorted((l1, l2) -> l2.issueDate().compareTo(l1.issueDate()))
                    .collect(Collectors.toList());

            // find the first license, which did not yet expire
            final Optional<License> activeLicense = startedLicenses
                    .stream()
                    .filter(license -> now.isBefore(license.expirationDate()))
                    .sorted((l1, l2) -> l2.issueDate().compareTo(l1.issueDate()))
                    .findFirst();

            // If an older unexpired license exists beside a newer expired one, the older one wins
            // because unexpired licenses are tried first.
            if (activeLicense.isPresent()) {
                licensesBuilder.put(subject, activeLicense.get());
            } else {
                // if there's no started, not-yet-expired license, return the latest expired one
                final Optional<License> latestExpiredLicense = startedLicenses
                        .stream()
                        .sorted((l1, l2) -> l2.issueDate().compareTo(l1.issueDate()))
                        .findFirst();
                latestExpiredLicense.ifPresent(license -> licensesBuilder.put(subject, license));
            }
        });

        return licensesBuilder.build();
    }
}
