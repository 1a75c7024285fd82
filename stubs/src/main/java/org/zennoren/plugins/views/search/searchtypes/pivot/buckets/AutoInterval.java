// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.searchtypes.pivot.buckets;

import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;

import java.math.BigDecimal;
import java.util.List;

/** Picks a date histogram step for a time range: about 100 steps, times the scaling, rounded up to a round step. */
public record AutoInterval(double scaling) {
    private static final List<DateInterval> STEPS = List.of(
            new DateInterval(BigDecimal.ONE, "s"), new DateInterval(BigDecimal.valueOf(5), "s"), new DateInterval(BigDecimal.valueOf(30), "s"),
            new DateInterval(BigDecimal.ONE, "m"), new DateInterval(BigDecimal.valueOf(5), "m"), new DateInterval(BigDecimal.valueOf(30), "m"),
            new DateInterval(BigDecimal.ONE, "h"), new DateInterval(BigDecimal.valueOf(6), "h"), new DateInterval(BigDecimal.ONE, "d"),
            new DateInterval(BigDecimal.ONE, "w"), new DateInterval(BigDecimal.ONE, "M"));
    private static final long[] STEP_SECONDS = {1, 5, 30, 60, 300, 1800, 3600, 21600, 86400, 604800, 2592000};

    public static AutoInterval create(double scaling) {
        return new AutoInterval(scaling);
    }

    public DateInterval toDateInterval(TimeRange timeRange) {
        final long seconds = Math.max(1, (timeRange.getTo().getMillis() - timeRange.getFrom().getMillis()) / 1000);
        final double wanted = seconds * scaling / 100;
        for (int i = 0; i < STEP_SECONDS.length; i++) {
            if (STEP_SECONDS[i] >= wanted) {
                return STEPS.get(i);
            }
        }
        return STEPS.getLast();
    }
}
