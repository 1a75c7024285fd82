/*
 * Tallies the retrieval's buckets into 96 counters per term, turns each term's counters into a
 * probability list and a total count, and hands the result to creatingAggregation.complete. The
 * retrieval pushes buckets into a callback that fills a map local to one create call, and the map
 * is complete before any row is made.
 */
package org.zennoren.plugins.outliers.pdf;

import com.google.common.base.Stopwatch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.joda.time.DateTimeZone;
import org.zennoren.plugins.outliers.aggregation.CompletedAggregation;
import org.zennoren.plugins.outliers.aggregation.CreatingAggregation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds, per group term, the probability of a document falling into each 15-minute slot of the
 * day (UTC), from the per-slot counts the retrieval returns.
 */
public class PDFMetricsAggregationCreator {
    private static final Logger LOG = LoggerFactory.getLogger(PDFMetricsAggregationCreator.class);
    static final int SLOT_MINUTES = 15;
    /**
     * 24 * 60 / 15 = 96 slots; SLOT_MINUTES must divide 1440, or the last minutes of the day would
     * index past the array.
     */
    static final int SLOTS_PER_DAY = 24 * 60 / SLOT_MINUTES;

    private final PDFRetrieval retrieval;

    @Inject
    public PDFMetricsAggregationCreator(PDFRetrieval retrieval) {
        this.retrieval = retrieval;
    }

    public CompletedAggregation create(CreatingAggregation creatingAggregation, CreatePDFAggregationCommand command) {
        final Stopwatch stopwatch = Stopwatch.createStarted();
        final Map<Object, long[]> slotCounts = new LinkedHashMap<>();
        retrieval.retrieveValues(command, bucket -> {
            // Converts to UTC first so that slots start at midnight UTC whatever zone the
            // timestamp carries; 13:40 UTC is minute 820, and 820 / 15 = 54.
            final int slot = bucket.timestamp().withZone(DateTimeZone.UTC).getMinuteOfDay() / SLOT_MINUTES;
            // The LinkedHashMap keeps rows in the order terms first arrive, and buckets falling in
            // the same slot add up.
            slotCounts.computeIfAbsent(bucket.key(), k -> new long[SLOTS_PER_DAY])[slot] += bucket.count();
        });
        final List<CompletedPDFAggregation.Row> rows = new ArrayList<>();
        slotCounts.forEach((key, counts) -> {
            long total = 0;
            for (long count : counts) {
                total += count;
            }
            final List<Double> pdf = new ArrayList<>(SLOTS_PER_DAY);
            for (long count : counts) {
                // With counts 3 in slot 0 and 1 in slot 54, total is 4 and those slots get 0.75
                // and 0.25, the rest 0.0; a term whose counts are all zero gets all zeros instead
                // of a 0/0 NaN.
                pdf.add(total == 0 ? 0.0 : (double) count / total);
            }
            rows.add(CompletedPDFAggregation.Row.create(key, Collections.unmodifiableList(pdf), total));
        });
        final long elapsed = stopwatch.stop().elapsed(TimeUnit.SECONDS);
        LOG.info("Retrieving buckets for baseline took {}s", elapsed);
        return creatingAggregation.complete(CompletedPDFAggregation.create(rows, elapsed));
    }
}
