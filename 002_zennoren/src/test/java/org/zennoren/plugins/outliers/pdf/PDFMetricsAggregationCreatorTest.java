/*
 * Feeds PDFMetricsAggregationCreator three timestamped buckets for one user and checks that user's
 * distribution over the slots of a day, with every day folded onto the same slots. bucket builds
 * one retrieved bucket from its key, time and count.
 */
package org.zennoren.plugins.outliers.pdf;

import org.graylog2.plugin.indexer.searches.timeranges.RelativeRange;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;
import org.zennoren.plugins.outliers.aggregation.CreatingAggregation;

import java.util.Set;

import static org.assertj.core.api.Assertions.assertThat;

class PDFMetricsAggregationCreatorTest {
    private static PDFRetrieval.Bucket bucket(String key, DateTime timestamp, long count) {
        return new PDFRetrieval.Bucket() {
            public Object key() { return key; }
            public DateTime timestamp() { return timestamp; }
            public Long count() { return count; }
        };
    }

    @Test
    void sharesOfEachGroupFallIntoTheSlotsOfTheDay() {
        // A two-day relative range grouped by user, so buckets from both days fold into the same
        // day slots.
        final CreatePDFAggregationCommand command = CreatePDFAggregationCommand.Builder.createDefault()
                .timerange(RelativeRange.create(86400 * 2)).streams(Set.of("s1")).query("").groupField("user").build();
        final DateTime day1 = new DateTime(2024, 5, 1, 0, 0, DateTimeZone.UTC);
        final PDFMetricsAggregationCreator creator = new PDFMetricsAggregationCreator((cmd, consumer) -> {
            consumer.accept(bucket("alice", day1.withHourOfDay(9), 3));
            consumer.accept(bucket("alice", day1.plusDays(1).withHourOfDay(9), 1));
            consumer.accept(bucket("alice", day1.withHourOfDay(23).withMinuteOfHour(45), 4));
        });

        final CompletedPDFAggregation results = (CompletedPDFAggregation)
                creator.create(CreatingAggregation.create(command), command).results();

        final CompletedPDFAggregation.Row row = results.rows().get(0);
        assertThat(row.count()).isEqualTo(8);
        // 96 slots are the 15-minute slots of a day, so 09:00 is slot 9 × 4 = 36 and 23:45 is slot
        // 95.
        assertThat(row.pdf()).hasSize(96);
        // Both 09:00 buckets land in slot 36, giving (3 + 1) / 8 = 0.5, and the 23:45 bucket gives
        // 4 / 8 = 0.5; the total of 8 sums all counts.
        assertThat(row.pdf().get(36)).isEqualTo(0.5);
        assertThat(row.pdf().get(95)).isEqualTo(0.5);
        assertThat(row.pdf().stream().mapToDouble(Double::doubleValue).sum()).isEqualTo(1.0);
    }
}
