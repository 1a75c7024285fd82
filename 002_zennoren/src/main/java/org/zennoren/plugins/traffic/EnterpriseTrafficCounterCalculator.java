/*
 * Turns the cumulative written-bytes meter of the Data Lake journal writer into per-call deltas by
 * keeping the last seen total in an atomic counter. Because the class is a singleton, all callers
 * share that counter.
 */
package org.zennoren.plugins.traffic;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.graylog2.system.traffic.TrafficCounterCalculator;
import org.zennoren.plugins.datalake.output.DataLakeJournalWriter;

/**
 * Counts the bytes written into the Data Lake as "data_lake" traffic: each call gives the bytes
 * written since the call before.
 */
@Singleton
public class EnterpriseTrafficCounterCalculator implements TrafficCounterCalculator {
    static final String DATA_LAKE_FIELD = "data_lake";

    private final Meter dataLakeWrittenBytes;
    private final AtomicLong countedSoFar = new AtomicLong();

    @Inject
    public EnterpriseTrafficCounterCalculator(MetricRegistry metricRegistry) {
        // meter() returns any meter already registered under this name, so this reads the same one
        // whenever it already exists.
        this.dataLakeWrittenBytes = metricRegistry.meter(MetricRegistry.name(DataLakeJournalWriter.class, "written-bytes"));
    }

    @Override
    public Map<String, Long> calculate() {
        final long total = dataLakeWrittenBytes.getCount();
        // getAndSet swaps in the new total atomically, so two concurrent calls never count the
        // same bytes twice. For example, totals of 500 and then 800 give 500 and then 300, and
        // Math.max keeps the result at 0 if the meter reads below the stored total.
        final long before = countedSoFar.getAndSet(total);
        return Map.of(DATA_LAKE_FIELD, Math.max(0, total - before));
    }
}
