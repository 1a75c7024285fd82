/*
 * Configures the risk score threshold subtype of an asset event processor and is read from JSON
 * through its builder under the type name "risk_score_threshold". toJobSchedulerConfig turns the
 * parent processor's cron or interval settings into a scheduler config whose first timerange spans
 * one executeEveryMs period. validate checks the search window and the threshold range, and checks
 * permissions when automatic investigation creation is turned on. The previous subtype config is
 * taken into account so that an existing setting is not rejected again.
 */
package org.zennoren.plugins.securityapp.asset.processor.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.zennoren.events.processor.EventDefinition;
import org.zennoren.events.processor.EventProcessorExecutionJob;
import org.zennoren.events.processor.EventProcessorSchedulerConfig;
import org.zennoren.plugins.securityapp.asset.processor.AssetEventProcessorConfig;
import org.zennoren.plugins.securityapp.asset.processor.AssetEventProcessorParameters;
import org.zennoren.scheduler.JobSchedule;
import org.zennoren.scheduler.clock.JobSchedulerClock;
import org.zennoren.scheduler.schedule.CronJobSchedule;
import org.zennoren.scheduler.schedule.IntervalJobSchedule;
import org.zennoren.security.UserContext;
import org.graylog2.plugin.indexer.searches.timeranges.AbsoluteRange;
import org.graylog2.plugin.rest.ValidationResult;
import org.joda.time.DateTime;

@JsonAutoDetect
@JsonTypeName(RiskScoreThresholdConfig.NAME)
@JsonDeserialize(builder = RiskScoreThresholdConfig.Builder.class)
@AutoValue
public abstract class RiskScoreThresholdConfig implements AssetEventSubtypeConfig {
    public static final String NAME = "risk_score_threshold";

    public static final String FIELD_THRESHOLD = "threshold";
    public static final String FIELD_CATEGORIES = "categories";
    public static final String FIELD_PRIORITIES = "priorities";
    public static final String FIELD_SKIP_FIRST_RUN = "skip_first_run";
    public static final String FIELD_AUTO_CREATE_INVESTIGATION = "auto_create_investigation";

    /**
     * validate accepts only values strictly between 0 and 100.
     */
    @JsonProperty(FIELD_THRESHOLD)
    public abstract double threshold();

    @JsonProperty(FIELD_CATEGORIES)
    @Nullable
    public abstract Set<String> categories();

    @JsonProperty(FIELD_PRIORITIES)
    @Nullable
    public abstract Set<Integer> priorities();

    @JsonProperty(FIELD_SKIP_FIRST_RUN)
    public abstract boolean skipFirstRun();

    @JsonProperty(FIELD_AUTO_CREATE_INVESTIGATION)
    public abstract boolean autoCreateInvestigation();

    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        /**
         * Receives the JSON "type" field; create() presets NAME, so JSON without a type still gets
         * one, and a JSON value replaces it.
         */
        @JsonProperty("type")
        public abstract Builder type(String type);

        @JsonProperty(FIELD_THRESHOLD)
        public abstract Builder threshold(double threshold);

        @JsonProperty(FIELD_CATEGORIES)
        public abstract Builder categories(Set<String> categories);

        @JsonProperty(FIELD_PRIORITIES)
        public abstract Builder priorities(Set<Integer> priorities);

        @JsonProperty(FIELD_SKIP_FIRST_RUN)
        public abstract Builder skipFirstRun(boolean skipFirstRun);

        @JsonProperty(FIELD_AUTO_CREATE_INVESTIGATION)
        public abstract Builder autoCreateInvestigation(boolean autoCreateInvestigation);

        public abstract RiskScoreThresholdConfig build();

        @JsonCreator
        public static Builder create() {
            // auto_create_investigation defaults to false when the field is absent in the JSON.
            return new AutoValue_RiskScoreThresholdConfig.Builder()
                    .type(RiskScoreThresholdConfig.NAME)
                    .autoCreateInvestigation(false);
        }
    }

    /**
     * Always returns a present Optional. Example with executeEveryMs 300000 and the current time
     * 12:03: the interval branch gives 11:58–12:03, and a cron that next fires at 12:05 gives
     * 12:00–12:05.
     */
    @Override
    public Optional<EventProcessorSchedulerConfig> toJobSchedulerConfig(EventDefinition eventDefinition, JobSchedulerClock clock, AssetEventProcessorConfig parentConfig) {
        final DateTime now = clock.nowUTC();
        final JobSchedule schedule;
        final AbsoluteRange timerange;
        if (parentConfig.useCronScheduling()) {
            final CronJobSchedule cronJobSchedule = CronJobSchedule.builder()
                    .timezone(parentConfig.cronTimezone())
                    .cronExpression(parentConfig.cronExpression())
                    .build();
            // If the cron expression yields no next time, the window ends at now.
            final DateTime nextTime = cronJobSchedule.calculateNextTime(now, now, clock).orElse(now);
            schedule = cronJobSchedule;
            timerange = AbsoluteRange.create(nextTime.minus(parentConfig.executeEveryMs()), nextTime);
        } else {
            schedule = IntervalJobSchedule.builder()
                    .interval(parentConfig.executeEveryMs())
                    .unit(TimeUnit.MILLISECONDS)
                    .build();
            timerange = AbsoluteRange.create(now.minus(parentConfig.executeEveryMs()), now);
        }

        // Window size and hop size both use executeEveryMs, the same span as the initial
        // timerange, and isCron repeats the parent's scheduling mode.
        final EventProcessorExecutionJob.Config jobDefinitionConfig = EventProcessorExecutionJob.Config.builder()
                .eventDefinitionId(eventDefinition.id())
                .processingWindowSize(parentConfig.executeEveryMs())
                .processingHopSize(parentConfig.executeEveryMs())
                .parameters(AssetEventProcessorParameters.builder()
                        .timerange(timerange)
                        .build())
                .isCron(parentConfig.useCronScheduling())
                .build();

        return Optional.of(EventProcessorSchedulerConfig.create(jobDefinitionConfig, schedule));
    }

    @Override
    public ValidationResult validate(final UserContext userContext, AssetEventProcessorConfig parentConfig, @Nullable AssetEventSubtypeConfig oldSubtypeConfig) {
        final ValidationResult validationResult = new ValidationResult();

        // Any non-zero search window is an error for this subtype.
        if (parentConfig.searchWithinMs() != 0) {
            validationResult.addError("search_within_ms", "search_within_ms must be 0 for Risk score threshold configs.");
        }

        // Written as a negation so that NaN also fails, because every comparison with NaN is
        // false. Example: 0 and 100 are rejected and 50 is accepted.
        if (!((threshold() > 0) && (threshold() < 100))) {
            validationResult.addError(FIELD_THRESHOLD, "Risk score threshold must be between 0 and 100.");
        }

        // This is true only when the old config is also a risk score threshold config with the
        // flag on; a null or different old config gives false. Permissions are therefore checked
        // only when the flag goes from off to on.
        final boolean wasAlreadyEnabled = oldSubtypeConfig instanceof RiskScoreThresholdConfig old && old.autoCreateInvestigation();
        if (autoCreateInvestigation() && !wasAlreadyEnabled && !hasAutoInvestigationPermissions(userContext)) {
            // Enabling investigations requires investigation and stream permissions, but keep existing configs valid.
            validationResult.addError(FIELD_AUTO_CREATE_INVESTIGATION, "Automatically creating investigations requires investigation create/edit permissions (investigations:create, investigations:edit) and access to the All events stream.");
        }

        return validationResult;
    }

    /**
     * A null user context counts as lacking permissions, so turning the flag on without one fails
     * validation.
     */
    private boolean hasAutoInvestigationPermissions(final UserContext userContext) {
        if (userContext == null) {
            return false;
        }
        // Both create and edit are required; having only one of them is not enough.
        final boolean hasInvestigationPermissions = userContext.isPermitted("investigations:create")
                && userContext.isPermitted("investigations:edit");
        // Read access to all streams, or to the All events stream by its id.
        final boolean hasAllEventsStreamAccess = userContext.isPermitted("streams:read")
                || userContext.isPermitted(String.join(":", "streams:read", "000000000000000000000002"));
        // Example: a user with streams:read and investigations:create but not investigations:edit
        // gets false.
        return hasInvestigationPermissions && hasAllEventsStreamAccess;
    }
}
