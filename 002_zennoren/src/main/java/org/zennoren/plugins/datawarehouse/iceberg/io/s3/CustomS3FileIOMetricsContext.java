/*
 * Iceberg metrics context for S3 file IO that turns each untyped counter request into an adapter
 * over a Dropwizard counter from S3FileIOMetricsCollector, keyed by the requested name; the unit
 * argument is ignored. Timers do nothing and typed counters are refused.
 */
package org.zennoren.plugins.datawarehouse.iceberg.io.s3;

import jakarta.inject.Inject;

import java.util.concurrent.TimeUnit;

import org.apache.iceberg.io.FileIOMetricsContext;
import org.apache.iceberg.metrics.MetricsContext;
import org.apache.iceberg.metrics.Timer;
import org.graylog2.shared.utilities.StringUtils;

/**
 * Custom Iceberg {@link FileIOMetricsContext} that uses {@link S3FileIOMetricsCollector}.
 * This implementation does not support typed counters created with a {@link Class} type.
 */
public class CustomS3FileIOMetricsContext implements FileIOMetricsContext {
    private final S3FileIOMetricsCollector s3FileIOMetricsCollector;

    @Inject
    public CustomS3FileIOMetricsContext(S3FileIOMetricsCollector s3FileIOMetricsCollector) {
        this.s3FileIOMetricsCollector = s3FileIOMetricsCollector;
    }

    @Override
    public Timer timer(String name, TimeUnit unit) {
        // Timings are discarded; the shared no-op timer is returned for any name and unit.
        return Timer.NOOP;
    }

    @Override
    public <T extends Number> Counter<T> counter(String name, Class<T> type, MetricsContext.Unit unit) {
        // Fails for every type, including Long.
        throw new IllegalArgumentException(StringUtils.f("Counter for type %s is not supported", type.getName()));
    }

    @Override
    public org.apache.iceberg.metrics.Counter counter(String name, MetricsContext.Unit unit) {
        // Looked up once here; the returned adapter keeps this counter, so later increments skip
        // the name lookup.
        var counter = s3FileIOMetricsCollector.getOrCreateCounter(name);
        return new org.apache.iceberg.metrics.Counter() {
            @Override
            public void increment() {
                counter.inc();
            }

            @Override
            public void increment(long amount) {
                if (amount < 0) {
                    // Negative amounts are ignored so the counter only increases.
                    return;
                }
                counter.inc(amount);
            }

            @Override
            public long value() {
                // Reads straight from the Dropwizard counter rather than keeping a separate total.
                return counter.getCount();
            }
        };
    }
}
