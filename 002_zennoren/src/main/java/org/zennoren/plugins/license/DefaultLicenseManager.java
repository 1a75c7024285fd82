/*
 * Keeps an in-memory snapshot of license statuses, keyed by subject string, and answers license
 * questions from it, while storage operations pass straight to the license service. The snapshot
 * is computed in the constructor and replaced whole by checkStatus. Listing and checkout views
 * merge statuses with contract records: entries linked to a contract get their lifetime from the
 * contract database, and contracts no license references are appended with a status derived from
 * the current clock. Gauges registered at construction read whichever snapshot is current each
 * time they are sampled.
 */
package org.zennoren.plugins.license;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableMap;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.net.URI;
import java.time.Clock;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.zennoren.plugins.license.api.ActivationTokenClaims;
import org.zennoren.plugins.license.api.License;
import org.zennoren.plugins.license.api.LicenseConstants;
import org.zennoren.plugins.license.api.LicenseDrawdown;
import org.zennoren.plugins.license.api.LicenseListEntity;
import org.zennoren.plugins.license.api.LicenseManager;
import org.zennoren.plugins.license.api.LicenseService;
import org.zennoren.plugins.license.api.LicenseStatus;
import org.zennoren.plugins.license.drawdown.contract.ContractDbService;
import org.zennoren.plugins.license.drawdown.contract.ContractDto;
import org.zennoren.plugins.license.drawdown.threshold.TrafficThresholdService;
import org.zennoren.plugins.license.drawdown.threshold.TrafficThresholdState;
import org.zennoren.plugins.license.drawdown.traffic.RemainingTrafficDbService;
import org.zennoren.plugins.license.drawdown.traffic.RemainingTrafficDto;
import org.zennoren.plugins.license.jwt.JwtLicenseParser;
import org.graylog2.database.PaginatedList;
import org.graylog2.rest.models.tools.responses.PageListResponse;
import org.graylog2.shared.metrics.MetricUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class DefaultLicenseManager implements LicenseManager {
    private static final Logger LOG = LoggerFactory.getLogger(DefaultLicenseManager.class);

    /**
     * Replaced as a whole map, never edited in place. A method that reads it once works on one
     * consistent map even if checkStatus swaps it concurrently; getOrCheckStatus reads it twice
     * and can see two different maps.
     */
    private final AtomicReference<ImmutableMap<String, LicenseStatus>> statusRef;

    private final LicenseChecker licenseChecker;
    private final LicenseService licenseService;
    private final ContractDbService contractDbService;
    private final JwtLicenseParser jwtLicenseParser;
    private final RemainingTrafficDbService remainingTrafficDbService;
    private final TrafficThresholdService thresholdService;
    /**
     * now() reads this clock, so replacing it changes the instant used to classify contracts as
     * INACTIVE, QUEUED or EXPIRED.
     */
    Clock clock = Clock.systemUTC();

    @Inject
    public DefaultLicenseManager(
            LicenseChecker licenseChecker,
            MetricRegistry metricRegistry,
            LicenseService licenseService,
            ContractDbService contractDbService,
            JwtLicenseParser jwtLicenseParser,
            RemainingTrafficDbService remainingTrafficDbService,
            TrafficThresholdService thresholdService
    ) {
        this.licenseChecker = licenseChecker;
        this.licenseService = licenseService;
        this.contractDbService = contractDbService;
        this.jwtLicenseParser = jwtLicenseParser;
        this.remainingTrafficDbService = remainingTrafficDbService;
        this.thresholdService = thresholdService;
        // The checker runs synchronously here, so any exception it throws propagates and the
        // manager is not created.
        this.statusRef = new AtomicReference<>(checkStatusNoCache()); // ensure it does not start with null status
        // Each gauge is an anonymous inner class that reads statusRef when sampled, so values
        // follow later checkStatus calls rather than this moment.
        MetricUtils.safelyRegister(metricRegistry, "org.zennoren.enterprise.license.status.violated", getViolatedStatus());
        MetricUtils.safelyRegister(metricRegistry, "org.zennoren.enterprise.license.traffic.violation-upcoming", getViolationUpcomingStatus());
        MetricUtils.safelyRegister(metricRegistry, "org.zennoren.enterprise.license.status.expired", getExpiredStatus());
        MetricUtils.safelyRegister(metricRegistry, "org.zennoren.enterprise.license.status.expiration-upcoming", getExpirationUpcomingStatus());
        MetricUtils.safelyRegister(metricRegistry, "org.zennoren.enterprise.license.status.trial", getTrialStatus());
        MetricUtils.safelyRegister(metricRegistry, "org.zennoren.enterprise.license.status.usagePercent", getUsagePercent());
        MetricUtils.safelyRegister(metricRegistry, "org.zennoren.enterprise.license.status.trafficThreshold", getTrafficThreshold());
    }

    @Override
    public boolean hasValidLicense(final URI subject) {
        final ImmutableMap<String, LicenseStatus> licenseStatus = statusRef.get();
        // Looks at the subject and its parent path, so /license/enterprise/reports also matches
        // statuses cached for /license/enterprise/. Subjects with no cached status are skipped;
        // false when none remain.
        return validSubjectsResolved(subject)
                .stream()
                .filter(licenseStatus::containsKey)
                .map(licenseStatus::get)
                .anyMatch(LicenseStatus::valid);
    }

    /**
     * Same lookup as hasValidLicense, but a status passes whenever expired() is false, even if
     * valid() is false.
     */
    public boolean hasUnexpiredLicense(final URI subject) {
        final ImmutableMap<String, LicenseStatus> licenseStatus = statusRef.get();
        return validSubjectsResolved(subject)
                .stream()
                .filter(licenseStatus::containsKey)
                .map(licenseStatus::get)
                .anyMatch(status -> !status.expired());
    }

    @Override
    public Optional<LicenseStatus> getLicenseStatus(final URI subject, final boolean bypassCache) {
        // The refresh replaces the shared snapshot, so every later reader sees it, not just this
        // call.
        if (bypassCache) {
            this.checkStatus();
        }

        final ImmutableMap<String, LicenseStatus> licenseStatus = statusRef.get();
        // Returns empty when no resolved subject has a cached status.
        return validSubjectsResolved(subject)
                .stream()
                .filter(licenseStatus::containsKey)
                .map(licenseStatus::get)
                // get the latest license if there are multiple valid ones
                .min((l1, l2) -> l2.license().issueDate().compareTo(l1.license().issueDate()));
    }

    @Override
    public void checkStatus() {
        statusRef.set(checkStatusNoCache());
        LOG.debug("New license status: {}", statusRef.get());
    }

    ImmutableMap<String, LicenseStatus> checkStatusNoCache() {
        return licenseChecker.checkStatus();
    }

    // we support the base uri or any uri below it (eg. in case of multiple license table)
    private List<String> validSubjectsResolved(final URI subject) {
        // resolve(".") drops the last path segment, turning /license/enterprise/reports into
        // /license/enterprise/. Both lists are concatenated, so repeats are possible; anyMatch and
        // min are unaffected by them.
        return Stream.of(subject, subject.resolve("."))
                .map(licenseService::validSubjects)
                .flatMap(Collection::stream)
                .toList();
    }

    @Override
    public Optional<License> getLicense(String licenseId) {
        return licenseService.getLicense(licenseId);
    }

    @Override
    public Collection<License> getLicenses() {
        return licenseService.getLicenses();
    }

    @Override
    public License saveLicense(String token) {
        return licenseService.saveLicense(token);
    }

    @Override
    public License parseLicense(String token) {
        return licenseService.parseLicense(token);
    }

    @Override
    public void removeLicense(String licenseId) {
        licenseService.removeLicense(licenseId);
    }

    @Override
    public void removeContract(String contractId) {
        licenseService.removeContract(contractId);
    }

    @Override
    public Collection<LicenseStatus> getLicenseStatuses() {
        // Yields every cached status plus fresh checks for stored licenses missing from the cache;
        // see getOrCheckStatus.
        return getOrCheckStatus(licenseService.getLicenses());
    }

    @Override
    public Optional<LicenseStatus> getActiveLicenseStatus() {
        final ImmutableMap<String, LicenseStatus> activeLicenses = statusRef.get();

        // Enterprise wins over security; the security lookup runs only when no enterprise entry
        // exists, and the result is empty when neither key is present.
        return Optional.ofNullable(activeLicenses.get("/license/enterprise"))
                .or(() -> Optional.ofNullable(activeLicenses.get("/license/security")));
    }

    @Override
    public Optional<LicenseListEntity> getActiveLicenseEntity() {
        return getActiveLicenseStatus().map(LicenseListEntity::new);
    }

    @Override
    public PageListResponse<LicenseListEntity> getLicenseStatusPaginated(String query, List<String> filters, int page, int perPage, String sort, String order) {
        // Only licenses are paginated by the service. The page's entries are expanded with
        // contracts and then sorted in memory, while the pagination metadata and total come from
        // the license query.
        final PaginatedList<License> paginatedLicenses =
                getPaginatedLicences(query, filters, page, perPage, sort, order);

        final List<LicenseListEntity>  licensesAndContracts = addContracts(paginatedLicenses);

        return PageListResponse.create(query,
                paginatedLicenses.pagination(),
                paginatedLicenses.pagination().total(),
                sort,
                order,
                LicenseListEntity.sortEntityList(sort, order, licensesAndContracts),
                LicenseListEntity.ATTRIBUTES,
                LicenseListEntity.DEFAULTS);
    }

    /**
     * Steps in order: build entries from statuses, copy contract lifetimes onto entries that name
     * a contract, then append contracts not yet represented. The statuses can include cached ones
     * for licenses outside the given collection.
     */
    public List<LicenseListEntity> addContracts(final Collection<License> licenses) {
        List<LicenseListEntity> entityList = getOrCheckStatus(licenses).stream()
                .map(LicenseListEntity::new)
                .toList();

        updateDrawDownLifetime(entityList);

        return insertInactiveContracts(entityList);
    }

    @Override
    public Optional<ContractCheckoutInfo> checkoutContractInfo() {

        // Only entries tied to a contract can be checked out, including inactive contracts
        // appended by addContracts.
        final List<LicenseListEntity> checkoutCandidates = addContracts(licenseService.getLicenses()).stream()
                .filter(licenseListEntity -> licenseListEntity.details().contractId() != null)
                .toList();

        // look for a 'normal' contract to check out
        Optional<LicenseListEntity> candidate = checkoutCandidates.stream()
                .filter(licenseListEntity -> LicenseListEntity.EntityStatus.ACTIVE.equals(licenseListEntity.getStatus()))
                .filter(licenseListEntity -> !licenseListEntity.getViolations().isTrafficExceeded())
                .findFirst();

        // if we haven't found an ACTIVE (eg does not require another contract) check out
        // a contract that is in the queue, prioritize the ones that dont have a traffic violation
        if (candidate.isEmpty()) {
            // Second tier: the first QUEUED entry, in list order, whose traffic is not exceeded.
            // INACTIVE and EXPIRED entries are never chosen, and the result is empty when nothing
            // is ACTIVE-and-within-traffic and nothing is QUEUED.
            final List<LicenseListEntity> allQueued = checkoutCandidates.stream()
                    .filter(licenseListEntity -> LicenseListEntity.EntityStatus.QUEUED.equals(licenseListEntity.getStatus()))
                    .toList();

            candidate = allQueued.stream()
                    .filter(licenseListEntity -> !licenseListEntity.getViolations().isTrafficExceeded())
                    .findFirst();

            // if we couldn't find a contract without traffic violation, then check out the queued one
            // with the latest start date.
            if (candidate.isEmpty()) {
                // Last resort, used only when every queued entry has exceeded traffic: e.g. queued
                // contracts starting on day 3 and day 7 yield the day-7 one.
                candidate = allQueued.stream()
                        .max(Comparator.comparing(LicenseListEntity::getStartDate));
            }
        }

        // The traffic flag can only be true when the last tier chose the contract, since the first
        // two tiers exclude exceeded traffic.
        return candidate.map(licenseListEntity -> new ContractCheckoutInfo(licenseListEntity.details().contractId(), licenseListEntity.getViolations().isTrafficExceeded()));
    }

    public PaginatedList<License> getPaginatedLicences(String query, List<String> filters, int page, int perPage, String sort, String order) {
        final PaginatedList<License> paginatedLicenses =
                licenseService.getPaginatedLicenses(query, filters, page, perPage, sort, order);
        return paginatedLicenses;
    }

    private List<LicenseListEntity> insertInactiveContracts(final List<LicenseListEntity> entityList) {
        // Copied because Stream.toList returns an unmodifiable list.
        final List<LicenseListEntity> result = new ArrayList<>(entityList);
        // Contract ids already shown through a license; those contracts are not added a second
        // time.
        final List<String> idsToSkip = entityList.stream()
                .map(licenseListEntity -> licenseListEntity.details().contractId())
                .filter(Objects::nonNull)
                .toList();
        // Taken once so every appended contract is classified against the same instant.
        final ZonedDateTime now = now();

        contractDbService.get()
                .stream()
                .filter(contractDto -> !idsToSkip.contains(contractDto.id()))
                .forEach(contractDto -> result.add(createLicenseListEntity(contractDto, now)));
        return result;
    }

    private LicenseListEntity createLicenseListEntity(final ContractDto contractDto, ZonedDateTime now) {
        // With now on day 10: start day 12 gives INACTIVE, start day 5 gives QUEUED, and any end
        // date before day 10 overrides both with EXPIRED.
        LicenseListEntity.EntityStatus entityStatus = contractDto.startDate().isAfter(now) ? LicenseListEntity.EntityStatus.INACTIVE : LicenseListEntity.EntityStatus.QUEUED;
        if (contractDto.endDate().isBefore(now)) {
            entityStatus = LicenseListEntity.EntityStatus.EXPIRED;
        }
        // Any exception from parsing one contract's token propagates and aborts the whole listing.
        final ActivationTokenClaims claims = jwtLicenseParser.parseActivationToken(contractDto.activationToken());

        boolean trafficExceeded = false;
        // An empty remaining list counts as not exceeded; a non-empty one is exceeded when its sum
        // is zero or below, e.g. remaining traffic summing to 0.
        if (!contractDto.entitlementsRemaining().isEmpty()) {
            trafficExceeded =  LicenseDrawdown.sumTraffic(contractDto.entitlementsRemaining()) <= 0L;
        }

        return new LicenseListEntity(contractDto.id(), contractDto.startDate(), contractDto.endDate(),
                contractDto.companyName(), claims.entitlements(), entityStatus, trafficExceeded);
    }

    private void updateDrawDownLifetime(List<LicenseListEntity> entities) {
        // Mutates the entries in place; an entry whose contract id is not in the database keeps
        // its existing dates.
        entities.stream()
                .filter(e -> e.details().contractId() != null)
                .forEach(e -> contractDbService.get(e.details().contractId())
                                .ifPresent(dto -> e.setLifetime(dto.startDate(), dto.endDate())));
    }

    private ImmutableCollection<LicenseStatus> getOrCheckStatus(Collection<License> licenses) {
        final ImmutableMap.Builder<String, LicenseStatus> builder = ImmutableMap.builder();
        // Values are deduplicated by equality and re-keyed by license id, because the cache is
        // keyed by subject.
        this.statusRef.get().values().stream().distinct().forEach(licenseStatus -> {
            builder.put(licenseStatus.license().id(), licenseStatus);
        });

        final Set<String> cachedIds = this.statusRef.get().values().stream()
                .map(licenseStatus -> licenseStatus.license().id())
                .collect(Collectors.toSet());

        // Statuses checked here are not written back to statusRef, so those licenses are checked
        // again on every call until the next checkStatus.
        licenses.stream()
                .filter(license -> !cachedIds.contains(license.id()))
                .forEach(license -> builder.put(license.id(), licenseChecker.checkLicenseStatus(license)));

        // ImmutableMap's builder throws IllegalArgumentException on a repeated key, e.g. two
        // unequal cached statuses with the same license id, or the same uncached license appearing
        // twice in the input.
        return builder.build().values();
    }

    @Override
    public Optional<LicenseStatus> findReportLicenseStatus() {
        return getLicenseStatus(LicenseConstants.LICENSE_ENTERPRISE_URI);
    }

    @Override
    public Optional<String> getToken(URI subject) {
        final Optional<LicenseStatus> licenseStatus = this.getLicenseStatus(subject);
        // A token is returned only when a status exists and is valid; otherwise the result is
        // empty without asking the service.
        if (licenseStatus.isPresent() && licenseStatus.get().valid()) {
            return licenseService.getToken(licenseStatus.get().license().id());
        }
        return Optional.empty();
    }

    private ZonedDateTime now() {
        return ZonedDateTime.now(clock);
    }

    private Gauge<Long> getViolatedStatus() {
        return new Gauge<Long>() {
            @Override
            public Long getValue() {
                // 1 if any cached status is violated, else 0.
                return DefaultLicenseManager.this.statusRef.get().values().stream().anyMatch(LicenseStatus::violated) ? 1L : 0L;
            }
        };
    }

    private Gauge<Long> getViolationUpcomingStatus() {
        return new Gauge<Long>() {
            @Override
            public Long getValue() {
                // 1 if any cached status lists at least one traffic limit violation, else 0.
                return DefaultLicenseManager.this.statusRef.get().values().stream()
                        .anyMatch(ls -> !ls.trafficLimitViolations().isEmpty()) ? 1L : 0L;
            }
        };
    }

    private Gauge<Long> getExpiredStatus() {
        return new Gauge<Long>() {
            @Override
            public Long getValue() {
                // The swapped comparator makes min pick the expired status with the greatest
                // expiresIn. Its expiredSince is reported in seconds, or 0 when nothing is
                // expired.
                final Optional<LicenseStatus> status =  DefaultLicenseManager.this.statusRef.get().values().stream()
                        .filter(LicenseStatus::expired)
                        .min((s1, s2) -> s2.expiresIn().compareTo(s1.expiresIn()));

                return status.map(licenseStatus -> licenseStatus.expiredSince().toSeconds()).orElse(0L);
            }
        };
    }

    private Gauge<Long> getExpirationUpcomingStatus() {
        return new Gauge<Long>() {
            @Override
            public Long getValue() {
                // Same selection as the expired gauge, among statuses with expiration upcoming;
                // reports that status's remaining time in seconds, or 0.
                final Optional<LicenseStatus> status = DefaultLicenseManager.this.statusRef.get().values().stream()
                        .filter(LicenseStatus::expirationUpcoming)
                        .min((s1, s2) -> s2.expiresIn().compareTo(s1.expiresIn()));

                return status.map(licenseStatus -> licenseStatus.expiresIn().toSeconds()).orElse(0L);
            }
        };
    }

    private Gauge<Long> getTrialStatus() {
        return new Gauge<Long>() {
            @Override
            public Long getValue() {
                // Natural order here, so the trial with the smallest expiresIn is chosen; 0 when
                // no trial status is cached.
                final Optional<LicenseStatus> trial = DefaultLicenseManager.this.statusRef.get().values().stream()
                        .filter(LicenseStatus::trial)
                        .min(Comparator.comparing(LicenseStatus::expiresIn));
                return trial.map(status -> status.expiresIn().toSeconds()).orElse(0L);
            }
        };
    }

    private Gauge<Long> getUsagePercent() {
        return new Gauge<Long>() {
            @Override
            public Long getValue() {
                // Percent used, truncated by integer division: 1000 provisioned with 250 remaining
                // gives 100 - 25000/1000 = 75, and 333 remaining gives 100 - 33 = 67. No stored
                // traffic record, or isActiveDrawdown returning false, gives 0.
                if (DefaultLicenseManager.this.isActiveDrawdown()) {
                    final RemainingTrafficDto remainingTrafficDto = DefaultLicenseManager.this.remainingTrafficDbService.findLast();
                    if (remainingTrafficDto == null) {
                        return 0L;
                    }
                    final long totalProvisioned = DefaultLicenseManager.this.getActiveLicenseEntity().get().details().trafficProvisioned();
                    return 100L - ((100L * remainingTrafficDto.remainingTraffic()) / totalProvisioned);
                } else {
                    return 0L;
                }
            }
        };
    }

    private Gauge<Long> getTrafficThreshold() {
        return new Gauge<Long>() {
            @Override
            public Long getValue() {
                // No stored state gives 0; an unacknowledged most recent threshold of 80 is
                // reported as 80.
                final Optional<TrafficThresholdState> optState = DefaultLicenseManager.this.thresholdService.getState();
                if (optState.isPresent()) {
                    final int mostRecent = optState.get().mostRecentThreshold();
                    // report 0 once the threshold was acknowledged or when it is 100
                    if (optState.get().acknowledged() || 100 == mostRecent) { return 0L; }
                    return (long) mostRecent;
                } else {
                    return 0L;
                }
            }
        };
    }
}
