/*
 * Immutable, JSON-mapped settings for the asset event processor, tagged with the type name
 * asset-v1. The schedule fields are checked here, while the subtype config adds its own validation
 * errors and builds the scheduler config. This object is passed to the subtype so it can read the
 * schedule fields.
 */
package org.zennoren.plugins.securityapp.asset.processor;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.Optional;

import javax.annotation.Nullable;

import org.graylog2.plugin.rest.ValidationResult;
import org.zennoren.events.processor.EventDefinition;
import org.zennoren.events.processor.EventProcessorConfig;
import org.zennoren.events.processor.EventProcessorSchedulerConfig;
import org.zennoren.plugins.securityapp.asset.processor.model.AssetEventSubtypeConfig;
import org.zennoren.scheduler.clock.JobSchedulerClock;
import org.zennoren.security.UserContext;

/**
 * Event definition config of an asset event: which asset type it watches, how often it runs
 * (interval or cron) and the subtype that decides when an asset fires.
 */
@AutoValue
@JsonTypeName(AssetEventProcessorConfig.TYPE_NAME)
@JsonDeserialize(builder = AssetEventProcessorConfig.Builder.class)
public abstract class AssetEventProcessorConfig implements EventProcessorConfig {
    /**
     * AssetEventDefinitionHandler selects stored definitions by matching config.type against this
     * value.
     */
    public static final String TYPE_NAME = "asset-v1";

    /**
     * Also forms the middle of the nested priorities path that AssetEventDefinitionHandler
     * rewrites.
     */
    public static final String FIELD_SUBTYPE_CONFIG = "subtype_config";
    public static final String FIELD_ASSET_TYPE = "asset_type";
    public static final String FIELD_SEARCH_WITHIN_MS = "search_within_ms";
    public static final String FIELD_EXECUTE_EVERY_MS = "execute_every_ms";
    public static final String FIELD_USE_CRON_SCHEDULING = "use_cron_scheduling";
    public static final String FIELD_CRON_EXPRESSION = "cron_expression";
    public static final String FIELD_CRON_TIMEZONE = "cron_timezone";

    @JsonProperty(FIELD_SUBTYPE_CONFIG)
    public abstract AssetEventSubtypeConfig subtypeConfig();

    /**
     * Null lets every asset type match; otherwise AssetEventProcessor compares it with the type of
     * each asset's details.
     */
    @Nullable
    @JsonProperty(FIELD_ASSET_TYPE)
    public abstract String assetType();

    /**
     * Defaults to 0 in the builder, so the JSON may omit it.
     */
    @JsonProperty(FIELD_SEARCH_WITHIN_MS)
    public abstract long searchWithinMs();

    /**
     * Has no builder default, so JSON without execute_every_ms fails at build(); validate rejects
     * 0 or less only when cron is off.
     */
    @JsonProperty(FIELD_EXECUTE_EVERY_MS)
    public abstract long executeEveryMs();

    @JsonProperty(FIELD_USE_CRON_SCHEDULING)
    public abstract boolean useCronScheduling();

    /**
     * Only checked for blank when cron scheduling is on; neither its syntax nor the timezone is
     * checked here.
     */
    @Nullable
    @JsonProperty(FIELD_CRON_EXPRESSION)
    public abstract String cronExpression();

    @Nullable
    @JsonProperty(FIELD_CRON_TIMEZONE)
    public abstract String cronTimezone();

    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    /**
     * The subtype decides the job: its window, hop and first time range.
     */
    @Override
    public Optional<EventProcessorSchedulerConfig> toJobSchedulerConfig(EventDefinition eventDefinition, JobSchedulerClock clock) {
        return subtypeConfig().toJobSchedulerConfig(eventDefinition, clock, this);
    }

    /**
     * Checks the schedule, then adds the subtype's errors. A create has no old subtype config.
     */
    @Override
    public ValidationResult validate(UserContext userContext) {
        final ValidationResult validationResult = new ValidationResult();
        // Example: cron on with expression "  " gives an error on cron_expression and
        // executeEveryMs is not checked; cron off with executeEveryMs 0 gives an error on
        // execute_every_ms.
        if (useCronScheduling()) {
            if (cronExpression() == null || cronExpression().isBlank()) {
                validationResult.addError(FIELD_CRON_EXPRESSION, "Cron expression must not be empty when cron scheduling is used.");
            }
        } else if (executeEveryMs() <= 0) {
            validationResult.addError(FIELD_EXECUTE_EVERY_MS, "Execute every must be greater than 0.");
        }
        // The subtype's errors are copied field by field into this result, so both sets come back
        // in one ValidationResult.
        subtypeConfig().validate(userContext, this, null).getErrors()
                .forEach((field, errors) -> errors.forEach(error -> validationResult.addError(field, error)));
        return validationResult;
    }

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            // Presets the type, a zero search window and interval scheduling, so the JSON must
            // still supply the subtype config and execute_every_ms.
            return new AutoValue_AssetEventProcessorConfig.Builder()
                    .type(TYPE_NAME)
                    .searchWithinMs(0)
                    .useCronScheduling(false);
        }

        @JsonProperty("type")
        public abstract Builder type(String type);

        @JsonProperty(FIELD_SUBTYPE_CONFIG)
        public abstract Builder subtypeConfig(AssetEventSubtypeConfig subtypeConfig);

        @JsonProperty(FIELD_ASSET_TYPE)
        public abstract Builder assetType(@Nullable String assetType);

        @JsonProperty(FIELD_SEARCH_WITHIN_MS)
        public abstract Builder searchWithinMs(long searchWithinMs);

        @JsonProperty(FIELD_EXECUTE_EVERY_MS)
        public abstract Builder executeEveryMs(long executeEveryMs);

        @JsonProperty(FIELD_USE_CRON_SCHEDULING)
        public abstract Builder useCronScheduling(boolean useCronScheduling);

        @JsonProperty(FIELD_CRON_EXPRESSION)
        public abstract Builder cronExpression(@Nullable String cronExpression);

        @JsonProperty(FIELD_CRON_TIMEZONE)
        public abstract Builder cronTimezone(@Nullable String cronTimezone);

        public abstract AssetEventProcessorConfig build();
    }
}
