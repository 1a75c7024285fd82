/*
 * Adapts Iceberg's file I/O metrics interface to the shared Dropwizard registry for one storage
 * backend, which is fixed at creation through the assisted-inject Factory. Only the name-and-unit
 * counter is backed. Each call fetches the registry counter for this backend and name and wraps it
 * in an Iceberg Counter view. Timers are no-ops and typed counters are refused.
 */
package org.zennoren.plugins.datalake.iceberg.io;

import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.util.concurrent.TimeUnit;

import org.apache.iceberg.io.FileIOMetricsContext;
import org.apache.iceberg.metrics.MetricsContext;
import org.apache.iceberg.metrics.Timer;
import org.zennoren.plugins.datalake.iceberg.DataLakeIcebergSettings;
import org.graylog2.shared.utilities.StringUtils;

public class CustomFileIOMetricsContext implements FileIOMetricsContext {

    private final CustomFileIOMetricsCollector customFileIOMetricsCollector;
    private final DataLakeIcebergSettings.Type backendType;

    @Inject
    public CustomFileIOMetricsContext(CustomFileIOMetricsCollector customFileIOMetricsCollector, @Assisted DataLakeIcebergSettings.Type backendType) {
        this.customFileIOMetricsCollector = customFileIOMetricsCollector;
        this.backendType = backendType;
    }

    @Override
    public Timer timer(final String name, final TimeUnit timeUnit) {
        // Timing is not recorded; every caller gets Iceberg's shared no-op timer.
        return Timer.NOOP;
    }

    @Override
    public <T extends Number> MetricsContext.Counter<T> counter(final String name, final Class<T> type, final MetricsContext.Unit unit) {
        // Any request for a typed counter fails, so users of this context must ask for counters by
        // name and unit only.
        throw new IllegalArgumentException(StringUtils.f("Counter for type %s is not supported", type.getName()));
    }

    @Override
    public org.apache.iceberg.metrics.Counter counter(final String name, final MetricsContext.Unit unit) {
        // The unit is not used. The registry counter is resolved once here, and the wrapper reads
        // and writes that shared counter, so two wrappers for the same backend and name see one
        // total.
        var counter = customFileIOMetricsCollector.getOrCreateCounter(backendType, name);

        return new org.apache.iceberg.metrics.Counter() {

            @Override
            public void increment() {
                counter.inc();
            }

            @Override
            public void increment(final long amount) {
                // Negative amounts are dropped, so the count never goes down.
                if (amount < 0) {
                    return;
                }
                counter.inc(amount);
            }

            @Override
            public long value() {
                return counter.getCount();
            }
        };
    }

    public interface Factory {
        CustomFileIOMetricsContext create(DataLakeIcebergSettings.Type backendType);
    }

}
