/*
 * Unit checks of the native anomaly config types, run with no host: which validation errors a
 * config reports, which RCF settings an update may change, how a definition and a fixed clock
 * become an interval job with its time range, and how the historical statistics reduce a list of
 * counts. The shared definition record and RCF config come from NativeAnomalyModuleTest.
 */
package org.zennoren.plugins.securityapp.nativeanomaly;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;
import org.zennoren.events.processor.EventDefinition;
import org.zennoren.events.processor.EventProcessorSchedulerConfig;
import org.zennoren.plugins.securityapp.nativeanomaly.processor.NativeAnomalyEventProcessorConfig;
import org.zennoren.plugins.securityapp.nativeanomaly.processor.NativeAnomalyEventProcessorParameters;
import org.zennoren.plugins.securityapp.nativeanomaly.processor.model.HistoricalStatistic;
import org.zennoren.plugins.securityapp.nativeanomaly.processor.model.ThresholdedRcfConfig;
import org.zennoren.scheduler.schedule.IntervalJobSchedule;

import java.util.List;

import static org.assertj.core.api.Assertions.assertThat;

/** The rules of native anomaly definitions: validation, what may change on update, and the schedule of their runs. */
class NativeAnomalyConfigTest {
    /**
     * Only the id of this definition is used below, because the scheduled job is expected to carry
     * it as its event definition id; no processor config is attached.
     */
    private static final EventDefinition DEFINITION = new NativeAnomalyModuleTest.Definition("def-1", "Outbound bytes", "", 2, null);

    @Test
    void aConfigCollectsItsOwnAndItsSubtypesErrors() {
        // Each bad value should surface under its own key: sample size 0 and grade threshold 1.5
        // from the RCF subtype, cron scheduling switched on with no cron expression set, and the
        // 1000 ms search window. Because containsOnlyKeys is used, executeEveryMs 0 must add no
        // key of its own here.
        final NativeAnomalyEventProcessorConfig config = NativeAnomalyEventProcessorConfig.builder()
                .subtypeConfig(NativeAnomalyModuleTest.rcfConfig().toBuilder().sampleSize(0).gradeThreshold(1.5).build())
                .useCronScheduling(true)
                .searchWithinMs(1000)
                .executeEveryMs(0)
                .build();

        assertThat(config.validate(null).getErrors()).containsOnlyKeys(
                "cron_expression", "search_within_ms", "sample_size", "grade_threshold");
    }

    @Test
    void onUpdateTheModelShapingRcfSettingsAreFrozenButThresholdsMayChange() {
        final ThresholdedRcfConfig old = NativeAnomalyModuleTest.rcfConfig();

        // Score threshold, grade threshold and createNonAnomalyEvents may differ from the stored
        // config. Shingle size and feature field may not, and each change is reported under its
        // own key. A null old config fails under the key config.
        assertThat(old.toBuilder().scoreThreshold(2.5).gradeThreshold(0.3).createNonAnomalyEvents(true).build()
                .validateMutability(old).failed()).isFalse();
        assertThat(old.toBuilder().shingleSize(8).featureField("packets").build()
                .validateMutability(old).getErrors()).containsOnlyKeys("shingle_size", "feature_field");
        assertThat(old.validateMutability(null).getErrors()).containsOnlyKeys("config");
    }

    @Test
    void anRcfRunCoversTheLastIntervalUpToTheWindowDelay() {
        final DateTime now = new DateTime(2026, 12, 17, 12, 0, DateTimeZone.UTC);
        final NativeAnomalyEventProcessorConfig config = NativeAnomalyEventProcessorConfig.builder()
                .subtypeConfig(NativeAnomalyModuleTest.rcfConfig())
                .executeEveryMs(60_000)
                .windowDelayMs(5_000)
                .build();

        // The supplier fixes now, so the range is exact. from is now minus (60 000 ms interval + 5
        // 000 ms delay) = 65 s, and to is now minus the 5 s delay, which gives a 60 s window that
        // ends 5 s in the past.
        final EventProcessorSchedulerConfig scheduled = config.toJobSchedulerConfig(DEFINITION, () -> now).orElseThrow();

        assertThat(scheduled.schedule()).isEqualTo(IntervalJobSchedule.builder().interval(60_000).unit(java.util.concurrent.TimeUnit.MILLISECONDS).build());
        final NativeAnomalyEventProcessorParameters parameters = (NativeAnomalyEventProcessorParameters) scheduled.jobDefinitionConfig().parameters();
        assertThat(parameters.timerange().getFrom()).isEqualTo(now.minusSeconds(65));
        assertThat(parameters.timerange().getTo()).isEqualTo(now.minusSeconds(5));
        assertThat(scheduled.jobDefinitionConfig().eventDefinitionId()).isEqualTo("def-1");
    }

    @Test
    void theLogVolumeBaselineIsTheChosenStatisticOfTheHistoricalCounts() {
        // Sorted, the counts are 10, 20, 30, 40. The mean is 100 / 4 = 25. For an even count, the
        // median averages the middle 20 and 30 to give 25, and the max is 40. For an odd count the
        // middle value is taken, so 1, 5, 9 gives 5. The mean of an empty list is 0.
        final List<Long> counts = List.of(10L, 40L, 20L, 30L);

        assertThat(HistoricalStatistic.MEAN.compute(counts)).isEqualTo(25.0);
        assertThat(HistoricalStatistic.MEDIAN.compute(counts)).isEqualTo(25.0);
        assertThat(HistoricalStatistic.MEDIAN.compute(List.of(5L, 1L, 9L))).isEqualTo(5.0);
        assertThat(HistoricalStatistic.MAX.compute(counts)).isEqualTo(40.0);
        assertThat(HistoricalStatistic.MEAN.compute(List.of())).isZero();
    }
}
