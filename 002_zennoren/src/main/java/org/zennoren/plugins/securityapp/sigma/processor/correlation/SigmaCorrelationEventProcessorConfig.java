/*
 * Holds the stored configuration of a Sigma correlation event definition: the Sigma rule it came
 * from, the source event definitions, the ordered chain rules, the group-by fields and its
 * scheduling. Jackson reads it through the nested builder, whose create method presets the type
 * and turns cron scheduling off. The correlation engine itself only sees the plain
 * CorrelationEventProcessorConfig that convertConfig builds from this object, and job scheduling
 * is worked out from that same converted object.
 */
package org.zennoren.plugins.securityapp.sigma.processor.correlation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.zennoren.events.processor.EventDefinition;
import org.zennoren.events.processor.EventProcessorConfig;
import org.zennoren.events.processor.EventProcessorSchedulerConfig;
import org.zennoren.plugins.events.processor.correlation.CorrelationConfig;
import org.zennoren.plugins.events.processor.correlation.CorrelationEventProcessorConfig;
import org.zennoren.plugins.events.processor.correlation.CorrelationRule;
import org.zennoren.plugins.events.processor.correlation.CorrelationSource;
import org.zennoren.scheduler.clock.JobSchedulerClock;

/**
 * The config of the event definition of a temporal-ordered Sigma correlation rule: the stored rule,
 * the event definitions of the rules it correlates (sources), the chain those events must match
 * within search_within_ms, the group-by fields, and how often it runs.
 */
@AutoValue
@JsonTypeName(SigmaCorrelationEventProcessorConfig.TYPE_NAME)
@JsonDeserialize(builder = SigmaCorrelationEventProcessorConfig.Builder.class)
public abstract class SigmaCorrelationEventProcessorConfig implements EventProcessorConfig, CorrelationConfig {
    /**
     * The same value is the JSON type name of SigmaCorrelationEventProcessorParameters, which
     * pairs each run's parameters with this config.
     */
    public static final String TYPE_NAME = "sigma-correlation-v1";

    @JsonProperty("type")
    @Override
    public abstract String type();

    @JsonProperty("sigma_rule_id")
    public abstract String sigmaRuleId();

    /**
     * May be null, and Jackson leaves it null when the key is absent, while sigma_rule_id has no
     * such allowance and build fails without it.
     */
    @JsonProperty("sigma_rule_source_id")
    @Nullable
    public abstract String sigmaRuleSourceId();

    @JsonProperty("group_by")
    public abstract Set<String> groupBy();

    @JsonProperty("sources")
    public abstract List<CorrelationSource> sources();

    /**
     * FIELD_SEARCH_WITHIN_MS and FIELD_RULES are not declared in this class and there is no static
     * import, so they come from an implemented interface and the JSON keys follow whatever that
     * interface defines.
     */
    @JsonProperty(FIELD_SEARCH_WITHIN_MS)
    @Override
    public abstract long searchWithinMs();

    @JsonProperty("execute_every_ms")
    public abstract long executeEveryMs();

    @JsonProperty(FIELD_RULES)
    @Override
    public abstract List<CorrelationRule> rules();

    @JsonProperty("use_cron_scheduling")
    public abstract boolean useCronScheduling();

    @JsonProperty("cron_expression")
    @Nullable
    public abstract String cronExpression();

    @JsonProperty("cron_timezone")
    @Nullable
    public abstract String cronTimezone();

    public static Builder builder() {
        return Builder.create();
    }

    /** The plain correlation config with the same sources, rules and scheduling, which the correlation engine runs. */
    public CorrelationEventProcessorConfig convertConfig() {
        // Type, sigmaRuleId, sigmaRuleSourceId and groupBy are not copied, so anything that reads
        // the converted config never sees the Sigma rule or the group-by fields.
        return CorrelationEventProcessorConfig.builder()
                .sources(sources())
                .searchWithinMs(searchWithinMs())
                .executeEveryMs(executeEveryMs())
                .rules(rules())
                .useCronScheduling(useCronScheduling())
                .cronExpression(cronExpression())
                .cronTimezone(cronTimezone())
                .build();
    }

    @Override
    public Optional<EventProcessorSchedulerConfig> toJobSchedulerConfig(EventDefinition eventDefinition, JobSchedulerClock clock) {
        // Each call builds a fresh converted config first, so the scheduler settings always follow
        // the current sources, rules and cron values of this object.
        return convertConfig().toJobSchedulerConfig(eventDefinition, clock);
    }

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            // Jackson calls this creator and then one setter for each key present, so a document
            // without use_cron_scheduling ends up false and one without type still gets TYPE_NAME;
            // a missing non-nullable value such as sources makes build throw.
            return new AutoValue_SigmaCorrelationEventProcessorConfig.Builder()
                    .type(TYPE_NAME)
                    .useCronScheduling(false);
        }

        @JsonProperty("type")
        public abstract Builder type(String type);

        @JsonProperty("sigma_rule_id")
        public abstract Builder sigmaRuleId(String sigmaRuleId);

        @JsonProperty("sigma_rule_source_id")
        public abstract Builder sigmaRuleSourceId(@Nullable String sigmaRuleSourceId);

        @JsonProperty("group_by")
        public abstract Builder groupBy(Set<String> groupBy);

        @JsonProperty("sources")
        public abstract Builder sources(List<CorrelationSource> sources);

        @JsonProperty(FIELD_SEARCH_WITHIN_MS)
        public abstract Builder searchWithinMs(long searchWithinMs);

        @JsonProperty("execute_every_ms")
        public abstract Builder executeEveryMs(long executeEveryMs);

        @JsonProperty(FIELD_RULES)
        public abstract Builder rules(List<CorrelationRule> rules);

        @JsonProperty("use_cron_scheduling")
        public abstract Builder useCronScheduling(boolean useCronScheduling);

        @JsonProperty("cron_expression")
        public abstract Builder cronExpression(@Nullable String cronExpression);

        @JsonProperty("cron_timezone")
        public abstract Builder cronTimezone(@Nullable String cronTimezone);

        public abstract SigmaCorrelationEventProcessorConfig build();
    }
}
