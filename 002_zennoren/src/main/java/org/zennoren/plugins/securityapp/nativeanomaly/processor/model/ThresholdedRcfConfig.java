/*
 * Immutable configuration for a thresholded RCF anomaly subtype, read from JSON through its
 * builder, which first fills in the type name, zero thresholds and no non-anomaly events before
 * the JSON properties are applied. The parent processor config supplies the timing:
 * toJobSchedulerConfig turns its interval or cron settings and window delay into a job schedule
 * and a first query window. validate checks field values and the parent's search_within_ms.
 * validateMutability compares against the stored config so that, unless the static edit flag is
 * set, creation is refused and the model-shaping fields stay frozen.
 */
package org.zennoren.plugins.securityapp.nativeanomaly.processor.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.zennoren.events.processor.EventDefinition;
import org.zennoren.events.processor.EventProcessorExecutionJob;
import org.zennoren.events.processor.EventProcessorSchedulerConfig;
import org.zennoren.plugins.rcf.processor.FeatureFunction;
import org.zennoren.plugins.securityapp.nativeanomaly.processor.NativeAnomalyEventProcessorConfig;
import org.zennoren.plugins.securityapp.nativeanomaly.processor.NativeAnomalyEventProcessorParameters;
import org.zennoren.scheduler.JobSchedule;
import org.zennoren.scheduler.clock.JobSchedulerClock;
import org.zennoren.scheduler.schedule.CronJobSchedule;
import org.zennoren.scheduler.schedule.IntervalJobSchedule;
import org.zennoren.security.UserContext;
import org.graylog2.plugin.indexer.searches.timeranges.AbsoluteRange;
import org.graylog2.plugin.rest.ValidationResult;
import org.joda.time.DateTime;

@AutoValue
@JsonAutoDetect
@JsonDeserialize(builder = ThresholdedRcfConfig.Builder.class)
@JsonTypeName(ThresholdedRcfConfig.NAME)
public abstract class ThresholdedRcfConfig implements NativeAnomalyEventSubtypeConfig {

    /**
     * Error key for problems with the config as a whole, used when creation or a change of subtype
     * is refused.
     */
    private static final String FIELD_CONFIG = "config";

    /**
     * Serves both as the JSON type name and as the type value that Builder.create sets by default.
     */
    public static final String NAME = "thresholded_rcf";

    public static final String QUERY = "query";
    public static final String FIELD_FEATURE = "feature_field";
    public static final String FIELD_FEATURE_FUNCTION = "feature_function";
    public static final String FIELD_SHINGLE_SIZE = "shingle_size";
    public static final String FIELD_NUMBER_OF_TREES = "number_of_trees";
    public static final String FIELD_SAMPLE_SIZE = "sample_size";
    public static final String FIELD_CATEGORY_FIELD = "category_field";

    public static final String FIELD_GRADE_THRESHOLD = "grade_threshold";
    public static final String FIELD_SCORE_THRESHOLD = "score_threshold";

    /**
     * Reported by validateMutability both for a new definition and for one whose old config is
     * another subtype.
     */
    protected static final String CREATE_WARNING =
            "Creating new Thresholded RCF event definitions is not allowed.";

    public static final String FIELD_CREATE_NON_ANOMALY_EVENTS = "create_non_anomaly_events";

    /**
     * When enabled, RCF definitions may be created and all of their
     * settings changed without restriction. Injected from configuration.
     */
    @Inject
    @Named("anomaly_detection_enable_full_rcf_definition_edit")
    public static boolean fullRcfDefinitionEditEnabled = false;

    /**
     * May be null; validateMutability treats null and a set query as different, and two nulls as
     * equal.
     */
    @Nullable
    @JsonProperty(QUERY)
    public abstract String query();

    @JsonProperty(FIELD_FEATURE)
    public abstract String featureField();

    @JsonProperty(FIELD_FEATURE_FUNCTION)
    public abstract FeatureFunction featureFunction();

    @JsonProperty(FIELD_SHINGLE_SIZE)
    public abstract int shingleSize();

    @JsonProperty(FIELD_NUMBER_OF_TREES)
    public abstract int numberOfTrees();

    @JsonProperty(FIELD_SAMPLE_SIZE)
    public abstract int sampleSize();

    /**
     * Null means no category; validate accepts null but rejects a blank string.
     */
    @Nullable
    @JsonProperty(FIELD_CATEGORY_FIELD)
    public abstract String categoryField();

    /**
     * Defaults to 0.0 from Builder.create; validate requires a value from 0.0 to 1.0 inclusive.
     */
    @JsonProperty(FIELD_GRADE_THRESHOLD)
    public abstract double gradeThreshold();

    /**
     * Defaults to 0.0; validate only bounds it from below, at zero.
     */
    @JsonProperty(FIELD_SCORE_THRESHOLD)
    public abstract double scoreThreshold();

    @JsonProperty(FIELD_CREATE_NON_ANOMALY_EVENTS)
    public abstract boolean createNonAnomalyEvents();

    /**
     * Starts from Builder.create, so the defaults apply to hand-built configs as well as to JSON.
     */
    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {

        @JsonProperty("type")
        public abstract Builder type(String value);

        @JsonProperty(QUERY)
        public abstract Builder query(String query);

        @JsonProperty(FIELD_FEATURE)
        public abstract Builder featureField(String feature_field);

        @JsonProperty(FIELD_FEATURE_FUNCTION)
        public abstract Builder featureFunction(FeatureFunction feature_function);

        /**
         * Lets input that carries a dimensions value be read; the value is dropped and never
         * reaches the built config.
         */
        @JsonProperty("dimensions") // Accepted but ignored
        public Builder dimensions(int ignored) {
            return this;
        }

        @JsonProperty(FIELD_SHINGLE_SIZE)
        public abstract Builder shingleSize(int shingle_size);

        @JsonProperty(FIELD_NUMBER_OF_TREES)
        public abstract Builder numberOfTrees(int number_of_trees);

        @JsonProperty(FIELD_SAMPLE_SIZE)
        public abstract Builder sampleSize(int sample_size);

        @JsonProperty(FIELD_CATEGORY_FIELD)
        public abstract Builder categoryField(@Nullable String category_field);

        @JsonProperty(FIELD_GRADE_THRESHOLD)
        public abstract Builder gradeThreshold(double grade_threshold);

        @JsonProperty(FIELD_SCORE_THRESHOLD)
        public abstract Builder scoreThreshold(double score_threshold);

        @JsonProperty(FIELD_CREATE_NON_ANOMALY_EVENTS)
        public abstract Builder createNonAnomalyEvents(boolean create_non_anomaly_events);

        public abstract ThresholdedRcfConfig build();

        /**
         * Jackson uses this as the builder factory, so JSON properties are applied over these
         * defaults; a JSON type or threshold value overrides them.
         */
        @JsonCreator
        public static Builder create() {
            return new AutoValue_ThresholdedRcfConfig.Builder()
                    .type(NAME)
                    .gradeThreshold(0.0)
                    .scoreThreshold(0.0)
                    .createNonAnomalyEvents(false);
        }
    }

    @Override
    public Optional<EventProcessorSchedulerConfig> toJobSchedulerConfig(EventDefinition eventDefinition, JobSchedulerClock clock, NativeAnomalyEventProcessorConfig parentConfig) {

        final DateTime now = clock.nowUTC();
        JobSchedule schedule;
        AbsoluteRange timerange;
        // Both branches subtract this from the window end, so the queried window always stops
        // delay ms before the reference time.
        final long delay = parentConfig.windowDelayMs();

        if (parentConfig.useCronScheduling()) {
            CronJobSchedule cronJobSchedule = CronJobSchedule.builder()
                    .timezone(parentConfig.cronTimezone())
                    .cronExpression(parentConfig.cronExpression())
                    .build();
            // The window is anchored to the next cron fire time rather than to now; if the cron
            // yields no next time, now is used instead.
            DateTime nextTime = cronJobSchedule.calculateNextTime(now, now, clock).orElse(now);
            schedule = cronJobSchedule;
            // Example: executeEveryMs 60000 and delay 5000 with nextTime 12:00:00 give a range
            // from 11:58:55 to 11:59:55, one full interval ending delay ms early.
            timerange = AbsoluteRange.create(nextTime.minus(parentConfig.executeEveryMs() + delay), nextTime.minus(delay));
        } else {
            schedule = IntervalJobSchedule.builder()
                    .interval(parentConfig.executeEveryMs())
                    .unit(TimeUnit.MILLISECONDS)
                    .build();
            // Same window arithmetic as the cron branch, but the window ends delay ms before now.
            timerange = AbsoluteRange.create(now.minus(parentConfig.executeEveryMs() + delay), now.minus(delay));
        }

        // Window size and hop both equal executeEveryMs, so successive windows meet end to start
        // with no overlap or gap; catch-up is disabled for the job.
        final EventProcessorExecutionJob.Config jobDefinitionConfig =
                EventProcessorExecutionJob.Config.builder()
                        .eventDefinitionId(eventDefinition.id())
                        .processingWindowSize(parentConfig.executeEveryMs())
                        .processingHopSize(parentConfig.executeEveryMs())
                        .parameters(
                                NativeAnomalyEventProcessorParameters.builder()
                                        .timerange(timerange)
                                        .build())
                        .isCron(parentConfig.useCronScheduling())
                        .disableCatchup(true)
                        .build();

        // The result is always present for this subtype.
        return Optional.of(EventProcessorSchedulerConfig.create(jobDefinitionConfig, schedule));

    }

    @Override
    public ValidationResult validate(UserContext userContext, NativeAnomalyEventProcessorConfig parentConfig) {
        // Checks do not stop at the first failure; every problem found is added, so all of them
        // are reported together.
        ValidationResult validationResult = new ValidationResult();

        // This subtype requires the parent's search_within_ms to be exactly 0; any other value is
        // an error.
        if (parentConfig.searchWithinMs() != 0) {
            validationResult.addError("search_within_ms", "search_within_ms must be 0 for Risk score threshold configs.");
        }

        if (featureField() == null || featureField().trim().isEmpty()) {
            validationResult.addError(FIELD_FEATURE, "Feature field must not be empty.");
        }
        if (featureFunction() == null) {
            validationResult.addError(FIELD_FEATURE_FUNCTION, "Metric function must not be null.");
        }
        if (shingleSize() <= 0) {
            validationResult.addError(FIELD_SHINGLE_SIZE, "Shingle size must be greater than 0.");
        }
        if (numberOfTrees() <= 0) {
            validationResult.addError(FIELD_NUMBER_OF_TREES, "Number of trees must be greater than 0.");
        }
        if (sampleSize() <= 0) {
            validationResult.addError(FIELD_SAMPLE_SIZE, "Sample size must be greater than 0.");
        }
        // Null passes; only a value that is present but blank, such as spaces, is rejected.
        if (categoryField() != null && categoryField().trim().isEmpty()) {
            validationResult.addError(FIELD_CATEGORY_FIELD, "Category field must not be empty when provided.");
        }
        if (gradeThreshold() < 0.0 || gradeThreshold() > 1.0) {
            validationResult.addError(FIELD_GRADE_THRESHOLD, "Grade threshold must be between 0 and 1 (inclusive).");
        }
        if (scoreThreshold() < 0.0) {
            validationResult.addError(FIELD_SCORE_THRESHOLD, "Score threshold must be zero or greater.");
        }

        return validationResult;
    }

    @Override
    public ValidationResult validateMutability(@Nullable NativeAnomalyEventSubtypeConfig oldSubtypeConfig) {
        ValidationResult result = new ValidationResult();

        // The edit flag short-circuits every check and returns an empty result, even for creation.
        if (fullRcfDefinitionEditEnabled) {
            return result;
        }

        // A null old config means a new definition, which is refused while the flag is off.
        if (oldSubtypeConfig == null) {
            result.addError(FIELD_CONFIG, CREATE_WARNING);
            return result;
        }

        // Only the fields checked below are frozen; the thresholds and createNonAnomalyEvents may
        // change freely.
        if (oldSubtypeConfig instanceof ThresholdedRcfConfig oldRcf) {
            if (!Objects.equals(featureField(), oldRcf.featureField())) {
                result.addError(FIELD_FEATURE, "Feature field cannot be changed.");
            }
            if (!Objects.equals(categoryField(), oldRcf.categoryField())) {
                result.addError(FIELD_CATEGORY_FIELD, "Category field cannot be changed.");
            }
            if (!Objects.equals(query(), oldRcf.query())) {
                result.addError(QUERY, "Query cannot be changed.");
            }
            // Compared by reference with !=, unlike the string fields above, which use
            // Objects.equals.
            if (featureFunction() != oldRcf.featureFunction()) {
                result.addError(FIELD_FEATURE_FUNCTION, "Feature function cannot be changed.");
            }
            if (shingleSize() != oldRcf.shingleSize()) {
                result.addError(FIELD_SHINGLE_SIZE, "Shingle size cannot be changed.");
            }
            if (numberOfTrees() != oldRcf.numberOfTrees()) {
                result.addError(FIELD_NUMBER_OF_TREES, "Number of trees cannot be changed.");
            }
            if (sampleSize() != oldRcf.sampleSize()) {
                result.addError(FIELD_SAMPLE_SIZE, "Sample size cannot be changed.");
            }

        } else {
            // Switching from another subtype to this one is refused with the same message as
            // creation.
            result.addError(FIELD_CONFIG, CREATE_WARNING);
        }

        return result;
    }

}
