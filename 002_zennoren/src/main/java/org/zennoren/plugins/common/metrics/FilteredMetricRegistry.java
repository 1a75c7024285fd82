/*
 * Wraps another registry for reading. Each of the five getters that take a MetricFilter joins the
 * caller's filter with the name predicate and asks the delegate. The answers therefore always
 * reflect the delegate's current metrics, and no copy is kept here.
 */
package org.zennoren.plugins.common.metrics;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;

import java.util.SortedMap;
import java.util.function.Predicate;

/**
 * A read view of another registry that shows only the metrics whose names pass the predicate. The
 * metrics stay in the underlying registry; this view holds none of its own.
 */
public class FilteredMetricRegistry extends MetricRegistry {
    private final MetricRegistry delegate;
    private final Predicate<String> nameFilter;

    public FilteredMetricRegistry(MetricRegistry delegate, Predicate<String> nameFilter) {
        this.delegate = delegate;
        this.nameFilter = nameFilter;
    }

    private MetricFilter and(MetricFilter filter) {
        // The name predicate runs first and short-circuits, so the caller's filter only sees names
        // that pass. For example, the predicate name.startsWith("org.") with MetricFilter.ALL
        // keeps "org.x" and drops "jvm.y".
        return (name, metric) -> nameFilter.test(name) && filter.matches(name, metric);
    }

    @Override
    @SuppressWarnings("rawtypes")
    public SortedMap<String, Gauge> getGauges(MetricFilter filter) {
        return delegate.getGauges(and(filter));
    }

    @Override
    public SortedMap<String, Counter> getCounters(MetricFilter filter) {
        return delegate.getCounters(and(filter));
    }

    @Override
    public SortedMap<String, Histogram> getHistograms(MetricFilter filter) {
        return delegate.getHistograms(and(filter));
    }

    @Override
    public SortedMap<String, Meter> getMeters(MetricFilter filter) {
        return delegate.getMeters(and(filter));
    }

    @Override
    public SortedMap<String, Timer> getTimers(MetricFilter filter) {
        return delegate.getTimers(and(filter));
    }
}
