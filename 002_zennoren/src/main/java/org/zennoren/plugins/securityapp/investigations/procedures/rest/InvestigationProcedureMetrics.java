/*
 * Holds aggregated event statistics and folds two such aggregates into one. Instances come from
 * empty() or fromValues(). merge() first passes each side through normalize(), so null inputs,
 * null id lists and null risk blocks become empty values. It then concatenates ids, adds the
 * counts, keeps the earlier earliest and later latest timestamps, and combines the risk figures.
 * empty() adds nothing of its own to any merged field.
 */
package org.zennoren.plugins.securityapp.investigations.procedures.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public record InvestigationProcedureMetrics(
    @JsonProperty("event_ids") List<String> eventIds,
    @JsonProperty("event_count") int eventCount,
    @JsonProperty("unique_event_definitions") int uniqueEventDefinitions,
    @JsonProperty("earliest_event_at") DateTime earliestEventAt,
    @JsonProperty("latest_event_at") DateTime latestEventAt,
    @JsonProperty("risk") RiskStats risk
) {

    public static InvestigationProcedureMetrics empty() {
        // Zero counts keep this value out of the weighted risk average, and its null timestamps
        // and risk figures lose to any non-null value in the min/max helpers.
        return new InvestigationProcedureMetrics(List.of(), 0, 0, null, null, new RiskStats(null, null, null));
    }

    public static InvestigationProcedureMetrics fromValues(List<String> eventIds,
                                                           int eventCount,
                                                           int uniqueEventDefinitions,
                                                           DateTime earliest,
                                                           DateTime latest,
                                                           Double riskAverage,
                                                           Double riskMax,
                                                           Double riskMin) {
        // Wraps the three risk figures in a RiskStats, and any of them may be null; the id list is
        // stored as passed, with no copy made.
        return new InvestigationProcedureMetrics(
            eventIds,
            eventCount,
            uniqueEventDefinitions,
            earliest,
            latest,
            new RiskStats(riskAverage, riskMax, riskMin)
        );
    }

    public static InvestigationProcedureMetrics merge(InvestigationProcedureMetrics first,
                                                      InvestigationProcedureMetrics second) {
        // Normalizing first lets every later step call eventIds() and risk() without null checks.
        InvestigationProcedureMetrics safeFirst = normalize(first);
        InvestigationProcedureMetrics safeSecond = normalize(second);

        // Ids from the first side come first, and ids present on both sides are kept twice.
        List<String> mergedEventIds = new ArrayList<>(safeFirst.eventIds());
        mergedEventIds.addAll(safeSecond.eventIds());
        int mergedCount = safeFirst.eventCount() + safeSecond.eventCount();
        int mergedUniqueDefinitions = safeFirst.uniqueEventDefinitions() + safeSecond.uniqueEventDefinitions();

        // Example: 10:00 and 09:30 give an earliest of 09:30; a null on one side yields the other
        // side's value.
        DateTime mergedEarliest = minDateTime(safeFirst.earliestEventAt(), safeSecond.earliestEventAt());
        DateTime mergedLatest = maxDateTime(safeFirst.latestEventAt(), safeSecond.latestEventAt());

        // Example: an average of 2.0 over 3 events and 5.0 over 1 event give (2.0*3 + 5.0*1) / 4 =
        // 2.75.
        Double mergedAverage = mergeWeightedAverage(safeFirst, safeSecond);
        Double mergedMax = mergeMax(safeFirst.risk().max(), safeSecond.risk().max());
        Double mergedMin = mergeMin(safeFirst.risk().min(), safeSecond.risk().min());

        // List.copyOf returns an unmodifiable list and throws NullPointerException if any
        // collected id is null.
        return new InvestigationProcedureMetrics(
            List.copyOf(mergedEventIds),
            mergedCount,
            mergedUniqueDefinitions,
            mergedEarliest,
            mergedLatest,
            new RiskStats(mergedAverage, mergedMax, mergedMin)
        );
    }

    /**
     * Returns the same instance when eventIds and risk are both present. Otherwise it builds a new
     * instance with List.of() or an all-null RiskStats in place of the missing part. A null
     * argument becomes empty().
     */
    private static InvestigationProcedureMetrics normalize(InvestigationProcedureMetrics metrics) {
        if (metrics == null) {
            return empty();
        }
        List<String> eventIds = metrics.eventIds() == null ? List.of() : metrics.eventIds();
        if (metrics.risk() == null) {
            return new InvestigationProcedureMetrics(
                eventIds,
                metrics.eventCount(),
                metrics.uniqueEventDefinitions(),
                metrics.earliestEventAt(),
                metrics.latestEventAt(),
                new RiskStats(null, null, null)
            );
        }
        if (metrics.eventIds() == null) {
            return new InvestigationProcedureMetrics(
                List.of(),
                metrics.eventCount(),
                metrics.uniqueEventDefinitions(),
                metrics.earliestEventAt(),
                metrics.latestEventAt(),
                metrics.risk()
            );
        }
        return metrics;
    }

    /**
     * A side is used only if it has an average and at least one event, so an average attached to
     * zero events is dropped. If neither side is usable the result is null. Example: 4.0 over 2
     * events merged with a null average gives 4.0.
     */
    private static Double mergeWeightedAverage(InvestigationProcedureMetrics first, InvestigationProcedureMetrics second) {
        boolean firstHasRisk = first.risk().average() != null && first.eventCount() > 0;
        boolean secondHasRisk = second.risk().average() != null && second.eventCount() > 0;
        if (!firstHasRisk && !secondHasRisk) {
            return null;
        }
        double weightedTotal = 0.0;
        int usedCount = 0;
        if (firstHasRisk) {
            weightedTotal += first.risk().average() * first.eventCount();
            usedCount += first.eventCount();
        }
        if (secondHasRisk) {
            weightedTotal += second.risk().average() * second.eventCount();
            usedCount += second.eventCount();
        }
        if (usedCount == 0) {
            return null;
        }
        return weightedTotal / usedCount;
    }

    /**
     * A single non-null value wins, and on equal instants the first argument is returned;
     * maxDateTime below follows the same rules.
     */
    private static DateTime minDateTime(DateTime first, DateTime second) {
        if (second == null) {
            return first;
        }
        if (first == null) {
            return second;
        }
        return !second.isBefore(first) ? first : second;
    }

    private static DateTime maxDateTime(DateTime first, DateTime second) {
        if (second == null) {
            return first;
        }
        if (first == null) {
            return second;
        }
        return !second.isAfter(first) ? first : second;
    }

    private static Double mergeMax(Double first, Double second) {
        if (second == null) {
            return first;
        }
        if (first == null) {
            return second;
        }
        // With both values present, Math.max returns NaN if either one is NaN; mergeMin behaves
        // the same way.
        return Math.max(first, second);
    }

    private static Double mergeMin(Double first, Double second) {
        if (second == null) {
            return first;
        }
        if (first == null) {
            return second;
        }
        return Math.min(first, second);
    }

    /**
     * Serialized as avg, max and min. Any field may be null, and merge() treats null as absent
     * rather than as zero.
     */
    public record RiskStats(
        @JsonProperty("avg") Double average,
        @JsonProperty("max") Double max,
        @JsonProperty("min") Double min
    ) {
    }
}
