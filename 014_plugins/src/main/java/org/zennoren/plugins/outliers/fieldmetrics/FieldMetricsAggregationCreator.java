/*
 * Builds a completed field-metrics aggregation from the values that FieldMetricsRetrieval streams
 * for a command. create passes a callback that normalizes each value's group key, takes log10 of
 * the value when asked to, and merges the result into two maps keyed by that normalized group:
 * summed counts and running statistics. extractResults then turns each group into a Row and
 * averages the rows' standard deviations into one environment figure. That figure goes to
 * creatingAggregation.complete along with the row count and the elapsed time.
 */
package org.zennoren.plugins.outliers.fieldmetrics;

import com.google.common.base.Stopwatch;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.zennoren.plugins.outliers.aggregation.CompletedAggregation;
import org.zennoren.plugins.outliers.aggregation.CreatingAggregation;
import org.zennoren.plugins.outliers.aggregation.RunningStats;
import org.zennoren.plugins.outliers.rest.requests.CreateAggregationCommand;
import org.zennoren.plugins.outliers.rest.requests.CreateAggregationCommand.Flags;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FieldMetricsAggregationCreator {

    private static final Logger LOG = LoggerFactory.getLogger(FieldMetricsAggregationCreator.class);

    private final FieldMetricsRetrieval metrics;

    private static final String UNIFY_MAC_PATTERN = "[\\:\\-\\.]";

    @Inject
    public FieldMetricsAggregationCreator(FieldMetricsRetrieval metrics) {
        this.metrics = metrics;
    }

    public CompletedAggregation create(CreatingAggregation creatingAggregation, CreateFieldMetricsAggregationCommand command) {
        // Both maps end up with the same keys, since each callback updates them together; keys
        // that become equal after normalization merge into one group.
        Map<List<Object>, RunningStats> stats = new HashMap<>();

        Stopwatch stopwatch = Stopwatch.createStarted();

        Map<List<Object>, Long> counts = new HashMap<>();
        metrics.retrieveValues(command, value -> {
            List<Object> group = normalizeKeys(value.key(), command.flags());

            // Math.log10 gives -Infinity for 0 and NaN for a negative value, and either passes
            // into the statistics unchanged.
            Double logValue = command.flags().contains(Flags.log10) ? Math.log10(value.value()) : value.value();
            long count = value.count();

            counts.compute(group, (k, v) -> v == null ? count : v + count);
            // Each value enters the statistics once, whatever its count; the count only feeds the
            // separate counts map.
            stats.compute(group, (k, v) -> v == null ? RunningStats.create(logValue) : v.add(logValue));
        });

        // Whole seconds, truncated: a run of 1.9 s reports 1.
        long elapsed = stopwatch.stop().elapsed(TimeUnit.SECONDS);
        LOG.info("Retrieving buckets for baseline took {}s", elapsed);

        return extractResults(creatingAggregation, command, stats, elapsed, counts);
    }

    /**
     * Lowercases string keys and leaves other types alone; with unify_mac it also strips ':', '-'
     * and '.', so "AA:BB-CC" and "aa.bb.cc" both become "aabbcc".
     */
    private List<Object> normalizeKeys(List<Object> keys, Set<Flags> flags) {
        List<Object> lowercasedKeys = keys.stream()
                .map(key -> key instanceof String ? ((String)key).toLowerCase(Locale.ROOT) : key)
                .collect(Collectors.toList());

        if (!flags.contains(Flags.unify_mac)) {
            return lowercasedKeys;
        } else {
            return lowercasedKeys.stream()
                    .map(key -> key instanceof String ? ((String)key).replaceAll(UNIFY_MAC_PATTERN, "") : key)
                    .collect(Collectors.toList());
        }
    }

    private CompletedAggregation extractResults(CreatingAggregation creatingAggregation,
                                                CreateAggregationCommand command,
                                                Map<List<Object>, RunningStats> stats,
                                                long elapsed, Map<List<Object>, Long> counts) {
        // Row order follows HashMap iteration and is not defined.
        List<CompletedFieldMetricsAggregation.Row> rows = stats.entrySet().stream()
                .map(entry -> CompletedFieldMetricsAggregation.Row.create(entry.getKey(), entry.getValue().stddev(), entry.getValue().mean(), counts.getOrDefault(entry.getKey(), 0L)))
                .collect(Collectors.toList());

        long environmentCount = rows.size();
        // This is the mean of the rows' stddev values, not of their averages; with no rows it is
        // 0.0 / 0.0, which is NaN.
        Double environmentAverageStddev = rows.stream()
                .map(CompletedFieldMetricsAggregation.Row::stddev)
                .reduce((double) 0, Double::sum) / (double) environmentCount;

        return creatingAggregation.complete(CompletedFieldMetricsAggregation.create(
                rows,
                environmentAverageStddev,
                environmentCount,
                elapsed
        ));
    }

}
