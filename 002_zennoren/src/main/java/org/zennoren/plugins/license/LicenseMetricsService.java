/*
 * Computes license usage for a REST response from one daily cluster traffic histogram covering 365
 * days. It sums fixed windows ending today, then adds figures for the active license: drawdown
 * figures, based on the last stored remaining traffic, or daily-limit figures. Traffic is counted
 * on indexed input only for daily licenses with input-based accounting, and on output otherwise.
 * Fields that do not apply are returned as null.
 */
package org.zennoren.plugins.license;

import jakarta.inject.Inject;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Map;
import java.util.Optional;

import org.zennoren.plugins.license.api.DailyLicense;
import org.zennoren.plugins.license.api.LicenseManager;
import org.zennoren.plugins.license.api.LicenseStatus;
import org.zennoren.plugins.license.drawdown.traffic.RemainingTrafficDbService;
import org.zennoren.plugins.license.drawdown.traffic.RemainingTrafficDto;
import org.zennoren.plugins.license.rest.model.LicenseMetricsResponse;
import org.graylog2.system.traffic.TrafficCounterService;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;

/**
 * Works out the traffic figures of the active license: the traffic of the last day, week, month
 * and year, and against the license's volume what is left and when it will run out (drawdown) or
 * on how many days the daily limit was exceeded (daily licenses). Without an active license only
 * the traffic is given.
 */
public class LicenseMetricsService {
    /**
     * Length in days of the window behind last30Days, the depletion estimate, the daily usage
     * percentage and the violation count.
     */
    private static final int USAGE_DAYS = 30;

    private final LicenseManager licenseManager;
    private final TrafficCounterService trafficCounterService;
    private final RemainingTrafficDbService remainingTrafficDbService;

    @Inject
    public LicenseMetricsService(LicenseManager licenseManager,
                                 TrafficCounterService trafficCounterService,
                                 RemainingTrafficDbService remainingTrafficDbService) {
        this.licenseManager = licenseManager;
        this.trafficCounterService = trafficCounterService;
        this.remainingTrafficDbService = remainingTrafficDbService;
    }

    public LicenseMetricsResponse getMetrics() {
        final Optional<LicenseStatus> activeStatus = licenseManager.getActiveLicenseStatus();
        final boolean inputBased = activeStatus
                .map(status -> status.license() instanceof DailyLicense daily && daily.isInputBasedAccounting())
                .orElse(false);

        final TrafficCounterService.TrafficHistogram histogram =
                trafficCounterService.clusterTrafficOfLastDays(Duration.standardDays(365), TrafficCounterService.Interval.DAILY);
        final Map<DateTime, Long> daily = inputBased ? histogram.inputIndexed() : histogram.output();
        // Windows are aligned to UTC midnight and each includes today's bucket. Today minus 6 days
        // covers 7 daily buckets, today-6 through today; likewise, minus 29 gives 30 buckets and
        // minus 364 gives 365.
        final DateTime today = DateTime.now(DateTimeZone.UTC).withTimeAtStartOfDay();

        final long currentDay = sumSince(daily, today);
        final long last7Days = sumSince(daily, today.minusDays(6));
        final long last30Days = sumSince(daily, today.minusDays(USAGE_DAYS - 1));
        final long last365Days = sumSince(daily, today.minusDays(364));

        if (activeStatus.isEmpty()) {
            return new LicenseMetricsResponse(currentDay, last7Days, last30Days, last365Days,
                    null, null, null, null, null, null);
        }
        final LicenseStatus status = activeStatus.get();

        if (status.isDrawDownLicense()) {
            final long provisioned = status.license().trafficLimit();
            final RemainingTrafficDto lastRemaining = remainingTrafficDbService.findLast();
            // With no stored remaining-traffic record yet, the full provisioned volume counts as
            // remaining.
            final long remaining = lastRemaining == null ? provisioned : lastRemaining.remainingTraffic();
            final Integer percentRemaining = percent(remaining, provisioned);
            final Integer percentUsage = percent(last30Days, provisioned);
            Integer daysToDepletion = null;
            ZonedDateTime depletionDate = null;
            // Depletion is estimated only when the window has traffic, so the division never
            // divides by zero; otherwise both fields stay null. Negative remaining counts as 0,
            // and days are capped at Integer.MAX_VALUE. For example, remaining 600 and last30Days
            // 300 give 600 * 30 / 300 = 60 days.
            if (last30Days > 0) {
                // At the average daily traffic of the last 30 days.
                daysToDepletion = (int) Math.min(Integer.MAX_VALUE, Math.max(0L, remaining) * USAGE_DAYS / last30Days);
                depletionDate = ZonedDateTime.now(ZoneOffset.UTC).plusDays(daysToDepletion);
            }
            return new LicenseMetricsResponse(currentDay, last7Days, last30Days, last365Days,
                    provisioned, percentRemaining, percentUsage, daysToDepletion, depletionDate, null);
        }

        final long dailyLimit = status.license().trafficLimit();
        final DateTime from = today.minusDays(USAGE_DAYS - 1);
        // Counts the days of the last 30, today included, whose traffic is strictly above the
        // limit; a day exactly at the limit is not a violation.
        final long violations = daily.entrySet().stream()
                .filter(entry -> !entry.getKey().isBefore(from))
                .filter(entry -> entry.getValue() > dailyLimit)
                .count();
        // Usage is measured against 30 days' worth of the daily limit. For example, a limit of 10
        // and last30Days of 150 give 150 * 100 / 300 = 50 percent.
        return new LicenseMetricsResponse(currentDay, last7Days, last30Days, last365Days,
                dailyLimit, null, percent(last30Days, dailyLimit * USAGE_DAYS), null, null, violations);
    }

    /**
     * Sums every bucket at or after from; the bucket on from itself counts because the test is
     * "not before".
     */
    private static long sumSince(Map<DateTime, Long> traffic, DateTime from) {
        return traffic.entrySet().stream()
                .filter(entry -> !entry.getKey().isBefore(from))
                .mapToLong(Map.Entry::getValue)
                .sum();
    }

    /**
     * Whole percent of total, or null when there is no total to compare against.
     */
    private static Integer percent(long value, long total) {
        // A zero or negative total gives null instead of dividing by zero.
        if (total <= 0) {
            return null;
        }
        // Integer division truncates, so 299 of 300 gives 99. The clamp keeps the long result
        // inside int range before the cast.
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, value * 100 / total));
    }
}
