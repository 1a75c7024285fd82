/*
 * The config of a correlation event definition, read and written as JSON of type "correlation-v1".
 * Jackson builds it through Builder.create(), which presets the type and sets useCronScheduling to
 * false, so JSON may leave out use_cron_scheduling. Scheduling and validation are not done here:
 * toJobSchedulerConfig and validate pass this config to CorrelationEventProcessorUtils.
 * FIELD_SEARCH_WITHIN_MS and FIELD_RULES are not declared in this class; they come from an
 * implemented interface.
 */
package org.zennoren.plugins.events.processor.correlation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Optional;

import org.graylog2.plugin.rest.ValidationResult;
import org.zennoren.events.processor.EventDefinition;
import org.zennoren.events.processor.EventProcessorConfig;
import org.zennoren.events.processor.EventProcessorSchedulerConfig;
import org.zennoren.scheduler.clock.JobSchedulerClock;
import org.zennoren.security.UserContext;

/**
 * The config of a correlation event definition: the event definitions whose events it reads, the
 * chain of rules those events must match within search_within_ms, and how often it runs (every
 * execute_every_ms, or on a cron expression).
 */
@AutoValue
@JsonTypeName(CorrelationEventProcessorConfig.TYPE_NAME)
@JsonDeserialize(builder = CorrelationEventProcessorConfig.Builder.class)
public abstract class CorrelationEventProcessorConfig implements EventProcessorConfig, CorrelationConfig {
    /**
     * The same name serves as the JSON type of CorrelationEventProcessorParameters and as the key
     * of the processor registration. This lets a definition's config and its run parameters
     * resolve to the same processor.
     */
    public static final String TYPE_NAME = "correlation-v1";

    private static final String FIELD_SOURCES = "sources";
    private static final String FIELD_EXECUTE_EVERY_MS = "execute_every_ms";
    private static final String FIELD_USE_CRON_SCHEDULING = "use_cron_scheduling";
    private static final String FIELD_CRON_EXPRESSION = "cron_expression";
    private static final String FIELD_CRON_TIMEZONE = "cron_timezone";

    @JsonProperty(FIELD_SOURCES)
    public abstract List<CorrelationSource> sources();

    /**
     * A primitive with no default in create(), so build() fails when JSON leaves out
     * search_within_ms.
     */
    @JsonProperty(FIELD_SEARCH_WITHIN_MS)
    @Override
    public abstract long searchWithinMs();

    /**
     * Also has no default, so execute_every_ms must be given even when cron scheduling is on.
     */
    @JsonProperty(FIELD_EXECUTE_EVERY_MS)
    public abstract long executeEveryMs();

    /**
     * Not marked nullable, so build() needs a rules list. An empty list passes here, and whether
     * that is accepted is up to validate.
     */
    @JsonProperty(FIELD_RULES)
    @Override
    public abstract List<CorrelationRule> rules();

    @JsonProperty(FIELD_USE_CRON_SCHEDULING)
    public abstract boolean useCronScheduling();

    /**
     * Nullable, so a config using fixed intervals can leave out the cron expression and the cron
     * timezone.
     */
    @JsonProperty(FIELD_CRON_EXPRESSION)
    @Nullable
    public abstract String cronExpression();

    @JsonProperty(FIELD_CRON_TIMEZONE)
    @Nullable
    public abstract String cronTimezone();

    public static Builder builder() {
        return Builder.create();
    }

    /**
     * Returns an Optional from the utility, which takes the event definition, this config and the
     * clock. It may return none, in which case no scheduler config is produced.
     */
    @Override
    public Optional<EventProcessorSchedulerConfig> toJobSchedulerConfig(EventDefinition eventDefinition, JobSchedulerClock clock) {
        return CorrelationEventProcessorUtils.toJobSchedulerConfig(eventDefinition, this, clock);
    }

    @Override
    public ValidationResult validate(UserContext userContext) {
        // userContext is not passed on, so the result depends only on this config.
        return CorrelationEventProcessorUtils.validateConfig(this);
    }

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            // Sets the defaults before Jackson applies the JSON fields. A "type" or
            // "use_cron_scheduling" present in the JSON overwrites them.
            return new AutoValue_CorrelationEventProcessorConfig.Builder()
                    .type(TYPE_NAME)
                    .useCronScheduling(false);
        }

        @JsonProperty("type")
        public abstract Builder type(String type);

        @JsonProperty(FIELD_SOURCES)
        public abstract Builder sources(List<CorrelationSource> sources);

        @JsonProperty(FIELD_SEARCH_WITHIN_MS)
        public abstract Builder searchWithinMs(long searchWithinMs);

        @JsonProperty(FIELD_EXECUTE_EVERY_MS)
        public abstract Builder executeEveryMs(long executeEveryMs);

        @JsonProperty(FIELD_RULES)
        public abstract Builder rules(List<CorrelationRule> rules);

        @JsonProperty(FIELD_USE_CRON_SCHEDULING)
        public abstract Builder useCronScheduling(boolean useCronScheduling);

        @JsonProperty(FIELD_CRON_EXPRESSION)
        public abstract Builder cronExpression(@Nullable String cronExpression);

        @JsonProperty(FIELD_CRON_TIMEZONE)
        public abstract Builder cronTimezone(@Nullable String cronTimezone);

        public abstract CorrelationEventProcessorConfig build();
    }
}
