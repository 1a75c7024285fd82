/*
 * Sends a periodic license and traffic report to a remote license server and flags traffic
 * counters that appear to have gone down. Each run reads the cluster id and license status, keeps
 * only daily licenses that require a remote check, and loads 30 days of daily traffic. It checks
 * one series of that traffic against either the previous run (held in memory) or a signed baseline
 * stored in cluster config, then posts a V1 or V2 JSON report carrying a random nonce. A signed
 * JWT reply whose id matches the nonce counts as success and supplies the next stored baseline;
 * every other outcome after sending increments the stored failure status.
 */
package org.zennoren.plugins.license;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;
import com.google.common.primitives.Ints;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.JwtParser;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.codec.binary.Hex;
import org.zennoren.plugins.license.api.DailyLicense;
import org.zennoren.plugins.license.api.License;
import org.zennoren.plugins.license.api.LicenseManager;
import org.zennoren.plugins.license.api.LicenseObjectMapper;
import org.zennoren.plugins.license.api.LicenseStatus;
import org.zennoren.plugins.license.mongo.LicenseReportStatus;
import org.zennoren.plugins.license.report.LicenseReport;
import org.zennoren.plugins.license.report.LicenseReportV1;
import org.zennoren.plugins.license.report.LicenseReportV2;
import org.zennoren.plugins.license.report.TrafficHistogram;
import org.zennoren.plugins.license.report.TrafficHistogramV2;
import org.zennoren.plugins.license.report.TrafficReport;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.graylog2.plugin.cluster.ClusterId;
import org.graylog2.plugin.periodical.Periodical;
import org.graylog2.shared.utilities.ExceptionUtils;
import org.graylog2.system.traffic.TrafficCounterService;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Period;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseReportPeriodical extends Periodical {
    public static final MediaType JSON = MediaType.parse("application/json");
    private static final Logger LOG = LoggerFactory.getLogger(LicenseReportPeriodical.class);

    private final TrafficCounterService trafficCounterService;
    private final SecureRandom rng;
    private final ClusterConfigService clusterConfigService;
    private final LicenseManager licenseManager;
    private final OkHttpClient httpClient;
    private final ObjectMapper objectMapper;
    private final JwtParser jwtParser;
    private final URL reporterUrl;
    private final Duration initialDelay;
    private final Period reportPeriod;

    // Traffic seen in the previous run, kept in memory; null until the first run after startup.
    private Map<DateTime, Long> previousTrafficMap;

    @Inject
    public LicenseReportPeriodical(
            TrafficCounterService trafficCounterService,
            SecureRandom rng,
            ClusterConfigService clusterConfigService,
            LicenseManager licenseManager,
            OkHttpClient httpClient,
            JwtParser jwtParser,
            @Named(LicenseReportConfig.URL) URL reporterUrl,
            @Named(LicenseReportConfig.DELAY) Duration initialDelay,
            @Named(LicenseReportConfig.INTERVAL) Period reportPeriod) {
        this.trafficCounterService = trafficCounterService;
        this.rng = rng;
        this.clusterConfigService = clusterConfigService;
        this.licenseManager = licenseManager;
        // A derived client is built so that redirect following, including switches between http
        // and https, applies only to these report calls; OkHttp's newBuilder keeps the injected
        // client's connection pool and dispatcher.
        this.httpClient = httpClient.newBuilder()
                .followRedirects(true)
                .followSslRedirects(true)
                .build();
        // This mapper both serializes outgoing reports and converts stored JWT claims back into
        // traffic histograms, so the two directions stay consistent.
        this.objectMapper = LicenseObjectMapper.get();
        this.jwtParser = jwtParser;
        this.reporterUrl = reporterUrl;
        this.initialDelay = initialDelay;
        this.reportPeriod = reportPeriod;
    }

    @Override
    public void initialize() {
        // Clearing the in-memory map makes the next run treat itself as the first, so it checks
        // against the stored baseline instead of stale data.
        previousTrafficMap = null;
    }

    @Override
    public void doRun() {
        // A missing ClusterId config yields an empty id here, which the following check turns into
        // an early return without sending anything or touching the report status.
        final ClusterId clusterId = clusterConfigService.getOrDefault(ClusterId.class, ClusterId.create(""));
        if (clusterId.clusterId().isEmpty()) {
            LOG.error("Cannot check license server with an empty cluster id. Aborting.");
            return;
        }

        var licenseStatusOptional = licenseManager.findReportLicenseStatus();
        if (licenseStatusOptional.isEmpty()) {
            LOG.debug("No license present, cannot contact license server.");
            return;
        }

        final LicenseStatus licenseStatus = licenseStatusOptional.get();
        final License license = licenseStatus.license();

        // Only daily licenses are reported; any other license type is logged and skipped, and no
        // report status is written.
        if (license instanceof DailyLicense dailyLicense) {
            if (!dailyLicense.enterprise().requireRemoteCheck()) {
                LOG.debug("License does not require remote check");
                return;
            }

            final boolean inputBasedAccounting = dailyLicense.isInputBasedAccounting();
            final TrafficCounterService.TrafficHistogram dailyTraffic = trafficCounterService.clusterTrafficOfLastDays(Duration.standardDays(30L), TrafficCounterService.Interval.DAILY);
            // checkTraffic returns true for untampered traffic, so the flag is its negation and
            // travels both in the report and in the stored status.
            final boolean trafficIrregular = !checkTraffic(dailyTraffic, inputBasedAccounting);
            // A fresh nonce each run; handleResponse accepts a reply only if the signed token's id
            // equals this value.
            final String nonce = nonce();

            final LicenseReport report = buildReport(nonce, clusterId, licenseStatus, dailyTraffic, inputBasedAccounting, trafficIrregular);
            submitReport(report, nonce, trafficIrregular);
        } else {
            LOG.debug("Draw-down license does not require remote check");
        }
    }

    /**
     * Input-based accounting is checked on the inputIndexed series and other licenses on the
     * output series, matching the series compareAgainstStoredBaseline takes from the stored
     * baseline.
     */
    private boolean checkTraffic(TrafficCounterService.TrafficHistogram dailyTraffic, boolean inputBasedAccounting) {
        final var currentTrafficMap = inputBasedAccounting
                ? dailyTraffic.inputIndexed()
                : dailyTraffic.output();
        final boolean untampered = isTrafficUntampered(currentTrafficMap, inputBasedAccounting);

        return untampered;
    }

    private LicenseReport buildReport(
            String nonce,
            ClusterId clusterId,
            LicenseStatus licenseStatus,
            TrafficCounterService.TrafficHistogram dailyTraffic,
            boolean inputBasedAccounting,
            boolean trafficIrregular
    ) {
        // The V2 report adds the inputIndexed series to the four histogram fields of V1; the other
        // report fields are identical.
        if (inputBasedAccounting) {
            return LicenseReportV2.builder()
                    .nonce(nonce)
                    .clusterId(clusterId.clusterId())
                    .licenseId(licenseStatus.license().id())
                    .expired(licenseStatus.expired())
                    .violation(licenseStatus.violated())
                    .trafficTampered(trafficIrregular)
                    .traffic(TrafficHistogramV2.create(
                            dailyTraffic.from(),
                            dailyTraffic.to(),
                            dailyTraffic.input(),
                            dailyTraffic.output(),
                            dailyTraffic.decoded(),
                            dailyTraffic.inputIndexed()
                    )).build();
        } else {
            return LicenseReportV1.builder()
                    .nonce(nonce)
                    .clusterId(clusterId.clusterId())
                    .licenseId(licenseStatus.license().id())
                    .expired(licenseStatus.expired())
                    .violation(licenseStatus.violated())
                    .trafficTampered(trafficIrregular)
                    .traffic(TrafficHistogram.create(
                            dailyTraffic.from(),
                            dailyTraffic.to(),
                            dailyTraffic.input(),
                            dailyTraffic.output(),
                            dailyTraffic.decoded()
                    )).build();
        }
    }

    /**
     * A serialization error returns without writing any status, so it is not counted as a failure;
     * connection errors are counted. The try-with-resources closes the response whatever
     * handleResponse does.
     */
    private void submitReport(LicenseReport report, String nonce, boolean trafficIrregular) {
        byte[] content;
        try {
            content = objectMapper.writeValueAsBytes(report);
        } catch (JsonProcessingException e) {
            LOG.error("Unable to serialize license check request", e);
            return;
        }
        final Request licenseCheckRequest = new Request.Builder()
                .url(reporterUrl)
                .post(RequestBody.create(JSON, content))
                .build();
        try (Response response = httpClient.newCall(licenseCheckRequest).execute()) {
            handleResponse(response, nonce, trafficIrregular);
        } catch (IOException e) {
            LOG.warn("Unable to connect to license server: {}", ExceptionUtils.getRootCauseMessage(e));
            updateLicenseReport(true, trafficIrregular);
        }
    }

    /**
     * Failures are a non-2xx status, a missing body, a token that fails JWT parsing or signature
     * checks, or an id that differs from the nonce.
     */
    private void handleResponse(Response response, String nonce, boolean trafficIrregular) throws IOException {
        if (!response.isSuccessful()) {
            LOG.warn("License server returned {} {}", response.code(), response.message());
            updateLicenseReport(true, trafficIrregular);
            return;
        }
        final ResponseBody body = response.body();
        if (body == null) {
            LOG.warn("License server returned invalid response.");
            updateLicenseReport(true, trafficIrregular);
            return;
        }

        try {
            Claims claims = jwtParser.parseSignedClaims(body.string()).getPayload();
            if (!claims.getId().equals(nonce)) {
                LOG.warn("License server response is invalid.");
                updateLicenseReport(true, trafficIrregular);
                return;
            }

            // Success is recorded before the new baseline is written, replacing any accumulated
            // failure status.
            updateLicenseReport(false, trafficIrregular);

            // The traffic claim must be a string; it is itself a signed token, which
            // compareAgainstStoredBaseline later parses with the same JWT parser.
            String serializedTraffic = claims.get("traffic", String.class);
            clusterConfigService.write(TrafficReport.create(serializedTraffic));
        } catch (JwtException e) {
            LOG.warn("License server response is invalid.");
            updateLicenseReport(true, trafficIrregular);
        }
    }

    /**
     * Cases: an empty map on the first run is stored and checked against the baseline; an empty
     * map when the previous one was also empty fails without updating state; an empty map after a
     * non-empty one reaches the comparison with no overlap and fails; a non-empty map uses the
     * baseline on the first run and the previous map afterwards.
     */
    @VisibleForTesting
    boolean isTrafficUntampered(Map<DateTime, Long> currentTraffic, boolean inputBasedAccounting) {
        final boolean firstRun = previousTrafficMap == null;
        if (currentTraffic.isEmpty()) {
            if (firstRun) {
                previousTrafficMap = currentTraffic;
                // Check the empty map against the stored baseline
                return compareAgainstStoredBaseline(currentTraffic, inputBasedAccounting);
            } else if (previousTrafficMap.isEmpty()) {
                // Comparing two empty maps is invalid
                return false;
            }
        }

        final boolean untampered;
        if (firstRun) {
            // First run after startup, compare against stored baseline from database
            untampered = compareAgainstStoredBaseline(currentTraffic, inputBasedAccounting);
        } else {
            // Not the first run, compare against traffic from previous run stored in memory
            untampered = hasMonotonicallyIncreasingTraffic(currentTraffic, previousTrafficMap, false);
        }

        // The map is stored whatever the result, so even an irregular run becomes the reference
        // for the next one.
        previousTrafficMap = currentTraffic;

        return untampered;
    }

    /**
     * Returns true when no baseline is stored or when the stored token's accounting type differs
     * from the current one; returns false when the token cannot be parsed or converted (both
     * surface as runtime exceptions). The presence of an input_indexed claim marks a V2 baseline.
     */
    private boolean compareAgainstStoredBaseline(Map<DateTime, Long> currentTraffic, boolean inputBasedAccounting) {
        try {
            TrafficReport trafficReport = clusterConfigService.get(TrafficReport.class);
            if (trafficReport == null) {
                return true;
            }

            final Claims signedReport = jwtParser.parseSignedClaims(trafficReport.traffic()).getPayload();
            final boolean storedIsV2 = signedReport.containsKey("input_indexed");

            if (storedIsV2 != inputBasedAccounting) {
                LOG.info("License accounting type changed, skipping stored traffic baseline comparison.");
                return true;
            }

            final Map<DateTime, Long> baseline;
            if (storedIsV2) {
                baseline = objectMapper.convertValue(signedReport, TrafficHistogramV2.class).inputIndexed();
            } else {
                baseline = objectMapper.convertValue(signedReport, TrafficHistogram.class).output();
            }

            return hasMonotonicallyIncreasingTraffic(currentTraffic, baseline, true);
        } catch (RuntimeException e) {
            LOG.debug("Couldn't decode signed traffic report.", e);
        }

        // We couldn't decode the stored traffic report, refuse to continue.
        return false;
    }

    /**
     * Keys present in only one map are ignored. Returning passNonOverlapping on disjoint maps lets
     * a stored baseline from an older window pass, while two consecutive runs with no shared day
     * fail.
     */
    private boolean hasMonotonicallyIncreasingTraffic(Map<DateTime, Long> current, Map<DateTime, Long> previous, boolean passNonOverlapping) {
        final var diff = Maps.difference(current, previous);
        if (diff.entriesDiffering().isEmpty() && diff.entriesInCommon().isEmpty()) {
            // The two maps don't overlap. This can happen upon the first run after startup when we have to compare
            // against the last stored report.
            return passNonOverlapping;
        } else {
            // If the traffic in any of the overlapping buckets went down (ie. the previous value is larger than the
            // current one), the traffic is irregular.
            return !hasIrregularTrafficBuckets(diff.entriesDiffering());
        }
    }

    private boolean hasIrregularTrafficBuckets(Map<DateTime, MapDifference.ValueDifference<Long>> differingTraffic) {
        // Left is the current map and right the previous one: current {d1:100} against previous
        // {d1:120} is irregular, while {d1:130} against {d1:120} is fine.
        return differingTraffic.entrySet().stream().anyMatch(entry -> entry.getValue().rightValue() > entry.getValue().leftValue());
    }

    /**
     * 32 random bytes give a nonce of 64 lowercase hex characters.
     */
    private String nonce() {
        final byte[] bytes = new byte[32];
        rng.nextBytes(bytes);
        return Hex.encodeHexString(bytes);
    }

    /**
     * A failure increments the stored status (or the initial one if none exists) along with the
     * traffic flag; a success replaces it with a newly built status carrying only the traffic
     * flag.
     */
    private void updateLicenseReport(boolean failed, boolean trafficIrregular) {
        final LicenseReportStatus reportStatus = clusterConfigService.getOrDefault(LicenseReportStatus.class, LicenseReportStatus.initial());
        clusterConfigService.write(failed ? reportStatus.increaseFailures(trafficIrregular) : LicenseReportStatus.builder().trafficIrregular(trafficIrregular).build());
    }

    @Override
    public boolean runsForever() {
        // Returning false has the scheduler call doRun repeatedly every getPeriodSeconds instead
        // of once.
        return false;
    }

    @Override
    public boolean stopOnGracefulShutdown() {
        return true;
    }

    @Override
    public boolean masterOnly() {
        return true;
    }

    @Override
    public boolean startOnThisNode() {
        return true;
    }

    @Override
    public boolean isDaemon() {
        return true;
    }

    @Override
    public int getInitialDelaySeconds() {
        // Values above Integer.MAX_VALUE seconds are clamped instead of wrapping; the validated
        // default of 5 minutes gives 300.
        return Ints.saturatedCast(initialDelay.getStandardSeconds());
    }

    @Override
    public int getPeriodSeconds() {
        // The conversion assumes standard units, so the 1-hour default gives 3600; periods with
        // months or years are rejected earlier by validation.
        return reportPeriod.toStandardSeconds().getSeconds();
    }

    @Nonnull
    @Override
    protected Logger getLogger() {
        return LOG;
    }
}
