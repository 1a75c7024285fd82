/*
 * Holds the JSON-bound settings of a native anomaly event definition: which messages to look at
 * (streams, stream categories, search filters), how it is scheduled (a fixed interval, or a cron
 * expression with an optional time zone), the search window, a window delay, and a nested subtype
 * config. Jackson builds instances through Builder.create(), so any property missing from the JSON
 * keeps the default set there. Scheduling and part of validation are handed to the subtype config,
 * which receives this parent config so it can read the shared window and schedule fields.
 */
package org.zennoren.plugins.securityapp.nativeanomaly.processor;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.graylog2.plugin.rest.ValidationResult;
import org.zennoren.events.processor.EventDefinition;
import org.zennoren.events.processor.EventProcessorConfig;
import org.zennoren.events.processor.EventProcessorSchedulerConfig;
import org.zennoren.plugins.securityapp.nativeanomaly.processor.model.NativeAnomalyEventSubtypeConfig;
import org.zennoren.plugins.views.search.searchfilters.model.UsedSearchFilter;
import org.zennoren.scheduler.clock.JobSchedulerClock;
import org.zennoren.security.UserContext;

/**
 * Event definition config of a native anomaly detector: the messages it looks at (streams, stream
 * categories, filters), how often it runs (interval or cron) and over what window, and the subtype
 * that does the detection.
 */
@AutoValue
@JsonTypeName(NativeAnomalyEventProcessorConfig.TYPE_NAME)
@JsonDeserialize(builder = NativeAnomalyEventProcessorConfig.Builder.class)
public abstract class NativeAnomalyEventProcessorConfig implements EventProcessorConfig {
    /**
     * Written to and read from the "type" property; the parameters class reuses this same name, so
     * a definition's config and its run parameters are tagged alike.
     */
    public static final String TYPE_NAME = "native-anomaly-v1";

    /**
     * Property keys; validate also uses them as the field names its errors are reported under, so
     * renaming one changes both the JSON and the error keys.
     */
    public static final String FIELD_SUBTYPE_CONFIG = "subtype_config";
    public static final String FIELD_STREAMS = "streams";
    public static final String FIELD_STREAM_CATEGORIES = "stream_categories";
    public static final String FIELD_FILTERS = "filters";
    public static final String FIELD_SEARCH_WITHIN_MS = "search_within_ms";
    public static final String FIELD_EXECUTE_EVERY_MS = "execute_every_ms";
    public static final String FIELD_WINDOW_DELAY_MS = "window_delay_ms";
    public static final String FIELD_USE_CRON_SCHEDULING = "use_cron_scheduling";
    public static final String FIELD_CRON_EXPRESSION = "cron_expression";
    public static final String FIELD_CRON_TIMEZONE = "cron_timezone";

    @JsonProperty(FIELD_SUBTYPE_CONFIG)
    public abstract NativeAnomalyEventSubtypeConfig subtypeConfig();

    @JsonProperty(FIELD_STREAMS)
    public abstract Set<String> streams();

    @JsonProperty(FIELD_STREAM_CATEGORIES)
    public abstract Set<String> streamCategories();

    @JsonProperty(FIELD_FILTERS)
    public abstract List<UsedSearchFilter> filters();

    /**
     * Window width in milliseconds; the builder defaults it to 0, and this class does not reject
     * 0, so a subtype that needs a positive window must check it itself, as the log volume subtype
     * does.
     */
    @JsonProperty(FIELD_SEARCH_WITHIN_MS)
    public abstract long searchWithinMs();

    /**
     * Has no builder default, so an AutoValue build without it fails; validate only checks it when
     * cron scheduling is off.
     */
    @JsonProperty(FIELD_EXECUTE_EVERY_MS)
    public abstract long executeEveryMs();

    @JsonProperty(FIELD_WINDOW_DELAY_MS)
    public abstract long windowDelayMs();

    /**
     * Selects cron or interval scheduling; defaults to false, so interval scheduling applies
     * unless the JSON says otherwise.
     */
    @JsonProperty(FIELD_USE_CRON_SCHEDULING)
    public abstract boolean useCronScheduling();

    /**
     * May stay null while cron scheduling is off; with cron on, validate requires it to be
     * non-blank.
     */
    @Nullable
    @JsonProperty(FIELD_CRON_EXPRESSION)
    public abstract String cronExpression();

    /**
     * Nullable and not checked by validate in either scheduling mode.
     */
    @Nullable
    @JsonProperty(FIELD_CRON_TIMEZONE)
    public abstract String cronTimezone();

    /**
     * Goes through create(), so builders made in code get the same defaults as deserialized ones.
     */
    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    /**
     * The subtype decides the job: its window, hop and first time range.
     */
    @Override
    public Optional<EventProcessorSchedulerConfig> toJobSchedulerConfig(EventDefinition eventDefinition, JobSchedulerClock clock) {
        // The scheduler config is taken entirely from the subtype, which is passed this config as
        // its third argument so it can use the shared window and schedule fields; its result is
        // returned unchanged.
        return subtypeConfig().toJobSchedulerConfig(eventDefinition, clock, this);
    }

    /**
     * Checks the schedule, then adds the subtype's errors.
     */
    @Override
    public ValidationResult validate(UserContext userContext) {
        final ValidationResult validationResult = new ValidationResult();
        // Cron and interval are exclusive: with cron on, executeEveryMs is not checked at all, so
        // 0 passes as long as the expression is non-blank; isBlank also rejects an expression of
        // only spaces.
        if (useCronScheduling()) {
            if (cronExpression() == null || cronExpression().isBlank()) {
                validationResult.addError(FIELD_CRON_EXPRESSION, "Cron expression must not be empty when cron scheduling is used.");
            }
        } else if (executeEveryMs() <= 0) {
            validationResult.addError(FIELD_EXECUTE_EVERY_MS, "Execute every must be greater than 0.");
        }
        // Checked in both scheduling modes; 0 means no delay and is accepted.
        if (windowDelayMs() < 0) {
            validationResult.addError(FIELD_WINDOW_DELAY_MS, "Window delay must be zero or greater.");
        }
        // The subtype's errors are copied key by key into this result, so all checks run and one
        // result carries every error; subtype keys are added as given, with no prefix, and may
        // share keys with this config's own errors.
        subtypeConfig().validate(userContext, this).getErrors()
                .forEach((field, errors) -> errors.forEach(error -> validationResult.addError(field, error)));
        return validationResult;
    }

    @AutoValue.Builder
    public abstract static class Builder {
        /**
         * Jackson calls this before setting properties, so streams, categories and filters default
         * to empty, searchWithinMs and windowDelayMs to 0, cron off; executeEveryMs and
         * subtypeConfig have no default and must be supplied, while the nullable cron fields may
         * stay unset.
         */
        @JsonCreator
        public static Builder create() {
            return new AutoValue_NativeAnomalyEventProcessorConfig.Builder()
                    .type(TYPE_NAME)
                    .streams(Set.of())
                    .streamCategories(Set.of())
                    .filters(List.of())
                    .searchWithinMs(0)
                    .windowDelayMs(0)
                    .useCronScheduling(false);
        }

        /**
         * Lets JSON that carries the type property deserialize; create() already sets it to
         * TYPE_NAME.
         */
        @JsonProperty("type")
        public abstract Builder type(String type);

        @JsonProperty(FIELD_SUBTYPE_CONFIG)
        public abstract Builder subtypeConfig(NativeAnomalyEventSubtypeConfig subtypeConfig);

        @JsonProperty(FIELD_STREAMS)
        public abstract Builder streams(Set<String> streams);

        @JsonProperty(FIELD_STREAM_CATEGORIES)
        public abstract Builder streamCategories(Set<String> streamCategories);

        @JsonProperty(FIELD_FILTERS)
        public abstract Builder filters(List<UsedSearchFilter> filters);

        @JsonProperty(FIELD_SEARCH_WITHIN_MS)
        public abstract Builder searchWithinMs(long searchWithinMs);

        @JsonProperty(FIELD_EXECUTE_EVERY_MS)
        public abstract Builder executeEveryMs(long executeEveryMs);

        @JsonProperty(FIELD_WINDOW_DELAY_MS)
        public abstract Builder windowDelayMs(long windowDelayMs);

        @JsonProperty(FIELD_USE_CRON_SCHEDULING)
        public abstract Builder useCronScheduling(boolean useCronScheduling);

        @JsonProperty(FIELD_CRON_EXPRESSION)
        public abstract Builder cronExpression(@Nullable String cronExpression);

        @JsonProperty(FIELD_CRON_TIMEZONE)
        public abstract Builder cronTimezone(@Nullable String cronTimezone);

        public abstract NativeAnomalyEventProcessorConfig build();
    }
}
