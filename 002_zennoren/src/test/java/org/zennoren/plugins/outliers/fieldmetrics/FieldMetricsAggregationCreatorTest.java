/*
 * Feeds FieldMetricsAggregationCreator hand-made rows through its retrieval callback and checks
 * the completed rows: MAC keys folded together under unify_mac, and values taken as log10 under
 * that flag. command builds a one-hour average of bytes grouped by mac on stream s1 with the given
 * flags, and value builds one retrieved row with a single-part key.
 */
package org.zennoren.plugins.outliers.fieldmetrics;

import org.graylog2.plugin.indexer.searches.timeranges.RelativeRange;
import org.junit.jupiter.api.Test;
import org.zennoren.plugins.outliers.aggregation.CreatingAggregation;
import org.zennoren.plugins.outliers.rest.requests.CreateAggregationCommand;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;

class FieldMetricsAggregationCreatorTest {
    private static CreateFieldMetricsAggregationCommand command(Set<CreateAggregationCommand.Flags> flags) {
        return CreateFieldMetricsAggregationCommand.Builder.createDefault()
                .timerange(RelativeRange.create(3600)).streams(Set.of("s1")).query("")
                .aggregationType(CreateAggregationCommand.AggregationType.avg)
                .groupFields(new LinkedHashSet<>(List.of("mac"))).metricField("bytes").flags(flags).build();
    }

    private static FieldMetricsRetrieval.Value value(Object key, double value, long count) {
        return new FieldMetricsRetrieval.Value() {
            public List<Object> key() { return List.of(key); }
            public Double value() { return value; }
            public long count() { return count; }
        };
    }

    @Test
    void unifiesMacAddressesIntoOneGroupWithMeanStddevAndSummedCount() {
        final CreateFieldMetricsAggregationCommand command = command(Set.of(CreateAggregationCommand.Flags.unify_mac));
        // The lambda is the retrieval: it hands each row to the consumer in turn, in this order.
        final FieldMetricsAggregationCreator creator = new FieldMetricsAggregationCreator((cmd, consumer) -> {
            consumer.accept(value("AA:BB:CC", 2, 3));
            consumer.accept(value("aa-bb-cc", 4, 5));
            consumer.accept(value("aa.bb.cc", 6, 1));
        });

        final CompletedFieldMetricsAggregation results = (CompletedFieldMetricsAggregation)
                creator.create(CreatingAggregation.create(command), command).results();

        assertThat(results.rows()).hasSize(1);
        final CompletedFieldMetricsAggregation.Row row = results.rows().get(0);
        // Case and the separators ':', '-' and '.' are dropped, so all three keys become aabbcc.
        assertThat(row.key()).containsExactly("aabbcc");
        // The average is the plain mean of the row values, (2 + 4 + 6) / 3 = 4, not weighted by
        // count, which would give 32 / 9.
        assertThat(row.average()).isEqualTo(4.0);
        // Sample deviation: squared gaps 4 + 0 + 4 = 8, divided by n - 1 = 2, gives 4, whose root
        // is 2; dividing by n would give about 1.63.
        assertThat(row.stddev()).isCloseTo(2.0, within(1e-9));
        // Counts are summed, 3 + 5 + 1 = 9, and one resulting group means an environment count of
        // 1.
        assertThat(row.count()).isEqualTo(9);
        assertThat(results.environmentCount()).isEqualTo(1);
    }

    @Test
    void keepsSeparatorsWithoutUnifyMacAndTakesLog10() {
        final CreateFieldMetricsAggregationCommand command = command(Set.of(CreateAggregationCommand.Flags.log10));
        final FieldMetricsAggregationCreator creator = new FieldMetricsAggregationCreator((cmd, consumer) -> {
            consumer.accept(value("AA:BB", 1000, 1));
            consumer.accept(value("aa-bb", 100, 1));
        });

        final CompletedFieldMetricsAggregation results = (CompletedFieldMetricsAggregation)
                creator.create(CreatingAggregation.create(command), command).results();

        // Without unify_mac, AA:BB and aa-bb stay two rows; each has one value, so its average is
        // log10(1000) = 3 and log10(100) = 2. The check does not fix row order.
        assertThat(results.rows()).extracting(CompletedFieldMetricsAggregation.Row::average).containsExactlyInAnyOrder(3.0, 2.0);
    }
}
