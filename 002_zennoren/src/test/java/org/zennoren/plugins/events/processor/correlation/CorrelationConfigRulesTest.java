/*
 * Checks CorrelationEventProcessorConfig.validate and toJobSchedulerConfig. The validation cases
 * build configs from one shared builder setup and read the error map by key. Rule order, not-for
 * periods, occurrence counts, empty sources, a zero window and cron expressions each give their
 * own key. The scheduling cases pass a fixed clock, so the time ranges of interval and cron jobs
 * can be compared exactly.
 */
package org.zennoren.plugins.events.processor.correlation;

import org.graylog2.plugin.indexer.searches.timeranges.AbsoluteRange;
import org.graylog2.plugin.rest.ValidationResult;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;
import org.junit.jupiter.api.Test;
import org.zennoren.events.processor.EventDefinition;
import org.zennoren.events.processor.EventProcessorConfig;
import org.zennoren.events.processor.EventProcessorSchedulerConfig;
import org.zennoren.scheduler.schedule.CronJobSchedule;
import org.zennoren.scheduler.schedule.IntervalJobSchedule;

import java.util.List;

import static org.assertj.core.api.Assertions.assertThat;
import static org.zennoren.plugins.events.processor.correlation.CorrelationRule.StateLogic.NOT_AND;
import static org.zennoren.plugins.events.processor.correlation.CorrelationRule.StateLogic.NOT_FOR;

/** What a correlation definition must hold to be saved, and the runs its schedule gives. */
class CorrelationConfigRulesTest {
    /**
     * 11:50 UTC, ten minutes before the noon cron time used below.
     */
    private static final DateTime NOW = new DateTime(2026, 3, 2, 11, 50, 0, DateTimeZone.UTC);

    record Definition(String id, String title, String description, long priority, EventProcessorConfig config) implements EventDefinition {
    }

    /**
     * One source, a 300_000 ms window and a 60_000 ms interval. The builder is returned unbuilt so
     * cases can override sources, window or cron fields before build().
     */
    private static CorrelationEventProcessorConfig.Builder config(CorrelationRule... rules) {
        return CorrelationEventProcessorConfig.builder()
                .sources(List.of(CorrelationSource.create("Login", "aggregation-v1", "a")))
                .searchWithinMs(300_000)
                .executeEveryMs(60_000)
                .rules(List.of(rules));
    }

    /**
     * Every rule points at source definition "a", the only declared source.
     */
    private static CorrelationRule rule(String id, CorrelationRule.StateLogic logic, Integer occurrence, Period notFor) {
        return CorrelationRule.create(id, logic, "a", occurrence, notFor);
    }

    /**
     * Passes null as validate's argument; all results here come from the config itself.
     */
    private static ValidationResult validate(CorrelationEventProcessorConfig config) {
        return config.validate(null);
    }

    @Test
    void theChainMustStartWithAPlainRuleAndNotEndWithANotAndRule() {
        // A plain rule followed by one with an occurrence of 2 is valid.
        assertThat(validate(config(rule("1", null, null, null), rule("2", null, 2, null)).build()).failed()).isFalse();
        // No rules at all is reported under rules.
        assertThat(validate(config().build()).getErrors()).containsKey("rules");
        assertThat(validate(config(rule("1", NOT_AND, null, null), rule("2", null, null, null)).build()).getErrors().get("rules"))
                .containsExactly("Correlation chain cannot start with a negated rule");
        assertThat(validate(config(rule("1", null, null, null), rule("2", NOT_AND, null, null)).build()).getErrors().get("rules"))
                .containsExactly("Correlation chain cannot terminate with a \"not_and\" rule");
        // An empty source list and a zero window are both reported together, so validation
        // collects all errors instead of stopping at the first.
        assertThat(validate(config(rule("1", null, null, null)).sources(List.of()).searchWithinMs(0).build()).getErrors())
                .containsKeys("sources", "search_within_ms");
    }

    @Test
    void aNotForRuleNeedsAPeriodWithinTheSearchWindowAndNoOccurrence() {
        final CorrelationRule first = rule("1", null, null, null);

        // NOT_FOR without a period gives only the not_for_period error.
        assertThat(validate(config(first, rule("2", NOT_FOR, null, null)).build()).getErrors()).containsOnlyKeys("not_for_period");
        // 6 minutes is 360_000 ms, more than the 300_000 ms window.
        assertThat(validate(config(first, rule("2", NOT_FOR, null, Period.minutes(6))).build()).getErrors().get("not_for_period"))
                .containsExactly("Correlation period cannot be longer than search_within_ms");
        // 5 minutes equals the window and is accepted. An occurrence on a NOT_FOR rule is the only
        // error left.
        assertThat(validate(config(first, rule("2", NOT_FOR, 2, Period.minutes(5))).build()).getErrors()).containsOnlyKeys("occurrence");
    }

    @Test
    void cronSchedulingNeedsAValidExpression() {
        // Turning cron on without an expression is an error.
        assertThat(validate(config(rule("1", null, null, null)).useCronScheduling(true).build()).getErrors())
                .containsOnlyKeys("cron_expression");
        // A malformed expression gives the same key as a missing one.
        assertThat(validate(config(rule("1", null, null, null)).useCronScheduling(true).cronExpression("not a cron").build()).getErrors())
                .containsOnlyKeys("cron_expression");
        // A six-field expression with a seconds field, firing daily at noon, is accepted.
        assertThat(validate(config(rule("1", null, null, null)).useCronScheduling(true).cronExpression("0 0 12 * * ?").build()).failed())
                .isFalse();
    }

    @Test
    void anIntervalRunCoversTheIntervalJustEndedAndACronRunTheSearchWindowBeforeItsNextTime() {
        final CorrelationEventProcessorConfig interval = config(rule("1", null, null, null)).build();
        // The clock supplier makes the job's time range depend only on NOW.
        final EventProcessorSchedulerConfig intervalJob = interval.toJobSchedulerConfig(new Definition("d1", "t", "", 2, interval), () -> NOW).orElseThrow();

        assertThat(intervalJob.schedule()).isInstanceOf(IntervalJobSchedule.class);
        // An interval run covers the one-minute interval ending at NOW: 11:49 to 11:50.
        assertThat(((CorrelationEventProcessorParameters) intervalJob.jobDefinitionConfig().parameters()).timerange())
                .isEqualTo(AbsoluteRange.create(NOW.minusMinutes(1), NOW));
        // The hop size equals executeEveryMs.
        assertThat(intervalJob.jobDefinitionConfig().processingHopSize()).isEqualTo(60_000);

        final CorrelationEventProcessorConfig cron = config(rule("1", null, null, null)).useCronScheduling(true).cronExpression("0 0 12 * * ?").cronTimezone("UTC").build();
        final EventProcessorSchedulerConfig cronJob = cron.toJobSchedulerConfig(new Definition("d2", "t", "", 2, cron), () -> NOW).orElseThrow();
        // Noon is the next cron fire time after 11:50.
        final DateTime noon = NOW.withTime(12, 0, 0, 0);

        assertThat(cronJob.schedule()).isInstanceOf(CronJobSchedule.class);
        // A cron run covers the 300_000 ms window ending at its next fire time: 11:55 to noon, not
        // a range ending at NOW.
        assertThat(((CorrelationEventProcessorParameters) cronJob.jobDefinitionConfig().parameters()).timerange())
                .isEqualTo(AbsoluteRange.create(noon.minusMinutes(5), noon));
        assertThat(cronJob.jobDefinitionConfig().isCron()).isTrue();
    }
}
