package org.zennoren.plugins.outliers.metricgroup;

import com.google.common.base.Stopwatch;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.zennoren.plugins.outliers.aggregation.CompletedAggregation;
import org.zennoren.plugins.outliers.aggregation.CreatingAggregation;
import org.zennoren.plugins.outliers.rest.requests.CreateAggregationCommand;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricGroupAggregationCreator {

    private static final Logger LOG = LoggerFactory.getLogger(MetricGroupAggregationCreator.class);

    private final MetricGroupRetrieval metrics;

    /**
     * This character class matches colon, hyphen and dot.
     */
    private static final String UNIFY_MAC_PATTERN = "[\\:\\-\\.]";

    @Inject
    public MetricGroupAggregationCreator(MetricGroupRetrieval metrics) {
        this.metrics = metrics;
    }

    public CompletedAggregation create(CreatingAggregation creatingAggregation, CreateMetricGroupAggregationCommand command) {
        final Stopwatch stopwatch = Stopwatch.createStarted();

        final List<CompletedMetricGroupAggregation.Row> rows = new ArrayList<>();
        // Rows are appended in the order the retrieval hands values to the consumer.
        metrics.retrieveValues(command, value -> {
            final List<Object> group = normalizeKeys(value.key(), command.flags());
            // With log10, for example, 1000 becomes 3.0, 0 becomes -Infinity and a negative value
            // becomes NaN. A null value fails on unboxing.
            final Double logValue = command.flags().contains(CreateAggregationCommand.Flags.log10)
                    ? Math.log10(value.value()) : value.value();

            rows.add(
                CompletedMetricGroupAggregation.Row.create(group, logValue)
            );
        });

        // This is truncated to whole seconds, so a 1.9 second run reports 1.
        final long elapsed = stopwatch.stop().elapsed(TimeUnit.SECONDS);
        LOG.info("Retrieving buckets for baseline took {}s", elapsed);

        return creatingAggregation.complete(
                CompletedMetricGroupAggregation.create(rows, elapsed)
        );
    }

    /**
     * Lower cases all string keys, so that different cases of the same value are treated as the
     * same key value.
     * <p>
     * If the {@link CreateAggregationCommand.Flags#unify_mac} flag is set, MAC addresses are unified
     * to contain no separators. To achieve this, we remove ".", "-" and ":" characters from string keys.
     * This treats equal MAC addresses in different formats as equal.
     *
     * @param keys List of keys for a group
     * @param flags definition of flags configured for this job
     * @return List of normalized keys
     */
    private List<Object> normalizeKeys(List<Object> keys, Set<CreateAggregationCommand.Flags> flags) {
        // Non-string keys such as numbers pass through unchanged. With unify_mac, "Ab-12.Cd" ends
        // up as "ab12cd".
        List<Object> lowercasedKeys = keys.stream()
                .<Object>map(key -> {
                    if (key instanceof String) {
                        return ((String) key).toLowerCase(Locale.ROOT);
                    } else {
                        return key;
                    }
                })
                .collect(Collectors.toList());

        if (!flags.contains(CreateAggregationCommand.Flags.unify_mac)) {
            return lowercasedKeys;
        }

        return lowercasedKeys.stream()
                .<Object>map(key -> {
                    if (key instanceof String) {
                        return ((String) key).replaceAll(UNIFY_MAC_PATTERN, "");
                    } else {
                        return key;
                    }
                })
                .collect(Collectors.toList());
    }
}
