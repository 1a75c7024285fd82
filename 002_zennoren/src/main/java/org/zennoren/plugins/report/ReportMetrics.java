/*
 * Counts report runs and their durations in a Dropwizard MetricRegistry and hands the totals to
 * telemetry. reportSuccess and reportFailed each mark the shared start meter and then their own
 * outcome meter; reportSuccess also feeds the report's summed attempt runtime into the timer. get
 * builds a telemetry event from the four metrics, but only when the start count has grown since
 * the previous call.
 */
package org.zennoren.plugins.report;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import org.zennoren.plugins.report.history.ReportHistoryService;
import org.graylog2.telemetry.scheduler.TelemetryEvent;
import org.graylog2.telemetry.scheduler.TelemetryMetricSupplier;

@Singleton
public class ReportMetrics implements TelemetryMetricSupplier {
    private final ReportHistoryService reportHistoryService;
    private final Timer durationTimer;
    private final Meter startMeter;
    private final Meter successMeter;
    private final Meter failureMeter;
    /**
     * Start count seen at the previous get call; read and replaced in one atomic step.
     */
    private final AtomicLong reportsCountAtLastSubmission = new AtomicLong(0);

    @Inject
    public ReportMetrics(MetricRegistry metricRegistry, ReportHistoryService reportHistoryService) {
        this.reportHistoryService = reportHistoryService;
        this.durationTimer = metricRegistry.timer(MetricRegistry.name(this.getClass(), "reportRuntime"));
        startMeter = metricRegistry.meter(MetricRegistry.name(this.getClass(), "reportsCount"));
        successMeter = metricRegistry.meter(MetricRegistry.name(this.getClass(), "reportsSuccess"));
        failureMeter = metricRegistry.meter(MetricRegistry.name(this.getClass(), "reportsFailures"));
    }

    /**
     * Only the two outcome methods call this, so reportsCount always equals successes plus
     * failures.
     */
    private void reportStarted() {
        startMeter.mark();
    }

    public void reportSuccess(final String identifier) {
        reportStarted();
        successMeter.mark();
        // The runtime is the sum over all history attempts that carry one; attempts without a
        // runtime are skipped. With attempts of 2 s, none and 3 s, 5 s goes into the timer. If the
        // history is null or no attempt has a runtime, the timer is left unchanged.
        final Optional<Duration> reportRuntime = Optional.ofNullable(reportHistoryService.load(identifier))
                .flatMap(reportHistory -> reportHistory.attempts()
                        .stream()
                        .flatMap(attempt -> attempt.runtime().stream())
                        .reduce(Duration::plus));

        reportRuntime.ifPresent(durationTimer::update);
    }

    public void reportFailed() {
        reportStarted();
        failureMeter.mark();
    }

    @Override
    public Optional<TelemetryEvent> get() {
        final long currentReportCount = startMeter.getCount();

        // getAndSet stores the current count and returns the old one, so an unchanged count (5
        // then 5) yields no event; the first call with zero reports also yields none.
        if (reportsCountAtLastSubmission.getAndSet(currentReportCount) >= currentReportCount) {
            return Optional.empty();
        }

        return Optional.of(
                new TelemetryEvent(
                        Map.of(
                                "reports_count", currentReportCount,
                                "reports_success", successMeter.getCount(),
                                "reports_failures", failureMeter.getCount(),
                                "reports_duration", toMs(durationTimer.getSnapshot().getMean())
                        )
                ));

    }

    private long toMs(double mean) {
      // Timer snapshot values are in nanoseconds, so dividing by one million gives milliseconds; a
      // mean of 2,500,000 ns rounds to 3 ms.
      return  Math.round(mean / 1_000_000);
    }
}
