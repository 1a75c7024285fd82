/*
 * Declares the polymorphic settings of a native anomaly detection subtype and builds the scheduler
 * config that every subtype shares. Jackson reads the existing "type" property to pick
 * ThresholdedRcfConfig, LogVolumeConfig or ImpossibleTravelConfig, and keeps that property visible
 * so type() returns it. toJobSchedulerConfig turns the parent processor config into a schedule
 * plus a first search window. validate and validateMutability check the settings on create and
 * update, and a subtype overrides validateMutability when one of its settings is fixed after
 * creation.
 */
package org.zennoren.plugins.securityapp.nativeanomaly.processor.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import jakarta.annotation.Nullable;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.graylog2.plugin.indexer.searches.timeranges.AbsoluteRange;
import org.graylog2.plugin.rest.ValidationResult;
import org.joda.time.DateTime;
import org.zennoren.events.processor.EventDefinition;
import org.zennoren.events.processor.EventProcessorExecutionJob;
import org.zennoren.events.processor.EventProcessorSchedulerConfig;
import org.zennoren.plugins.securityapp.nativeanomaly.processor.NativeAnomalyEventProcessorConfig;
import org.zennoren.plugins.securityapp.nativeanomaly.processor.NativeAnomalyEventProcessorParameters;
import org.zennoren.scheduler.JobSchedule;
import org.zennoren.scheduler.clock.JobSchedulerClock;
import org.zennoren.scheduler.schedule.CronJobSchedule;
import org.zennoren.scheduler.schedule.IntervalJobSchedule;
import org.zennoren.security.UserContext;

/**
 * The subtype part of a native anomaly definition: which detection runs and with what settings.
 * The type names the subtype processor.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
@JsonSubTypes({
        // The name on each entry must equal the string its class returns from type(), because the
        // same property is both the discriminator and a real serialized field.
        @JsonSubTypes.Type(value = ThresholdedRcfConfig.class, name = ThresholdedRcfConfig.NAME),
        @JsonSubTypes.Type(value = LogVolumeConfig.class, name = LogVolumeConfig.NAME),
        @JsonSubTypes.Type(value = ImpossibleTravelConfig.class, name = ImpossibleTravelConfig.NAME)
})
public interface NativeAnomalyEventSubtypeConfig {
    @JsonProperty("type")
    String type();

    /**
     * Runs every executeEveryMs (or at the cron times) over a window of searchWithinMs that ends
     * windowDelayMs before the trigger time.
     */
    default Optional<EventProcessorSchedulerConfig> toJobSchedulerConfig(EventDefinition eventDefinition, JobSchedulerClock clock, NativeAnomalyEventProcessorConfig parentConfig) {
        final DateTime now = clock.nowUTC();
        final long delay = parentConfig.windowDelayMs();
        final JobSchedule schedule;
        DateTime end = now;
        // With cron, the window ends at the next cron fire time after now rather than at now, so
        // the first run searches the span that trigger covers; if the cron yields no next time,
        // the end stays at now.
        if (parentConfig.useCronScheduling()) {
            final CronJobSchedule cronJobSchedule = CronJobSchedule.builder()
                    .timezone(parentConfig.cronTimezone())
                    .cronExpression(parentConfig.cronExpression())
                    .build();
            end = cronJobSchedule.calculateNextTime(now, now, clock).orElse(now);
            schedule = cronJobSchedule;
        } else {
            schedule = IntervalJobSchedule.builder()
                    .interval(parentConfig.executeEveryMs())
                    .unit(TimeUnit.MILLISECONDS)
                    .build();
        }
        // Both bounds are shifted back by the delay. Example: with searchWithinMs 300000,
        // windowDelayMs 60000 and end T, the range runs from T minus 360000 to T minus 60000.
        final AbsoluteRange timerange = AbsoluteRange.create(end.minus(parentConfig.searchWithinMs() + delay), end.minus(delay));

        // The window size is searchWithinMs and the hop is executeEveryMs even under cron,
        // catch-up is disabled for every subtype, and isCron records which of the two schedules
        // was chosen.
        final EventProcessorExecutionJob.Config jobDefinitionConfig = EventProcessorExecutionJob.Config.builder()
                .eventDefinitionId(eventDefinition.id())
                .processingWindowSize(parentConfig.searchWithinMs())
                .processingHopSize(parentConfig.executeEveryMs())
                .parameters(NativeAnomalyEventProcessorParameters.builder().timerange(timerange).build())
                .isCron(parentConfig.useCronScheduling())
                .disableCatchup(true)
                .build();
        // The default always yields a config; because the return type is Optional, an override may
        // return empty.
        return Optional.of(EventProcessorSchedulerConfig.create(jobDefinitionConfig, schedule));
    }

    // Each subtype supplies its own checks against the parent config, and the caller's UserContext
    // is passed through.
    ValidationResult validate(UserContext userContext, NativeAnomalyEventProcessorConfig parentConfig);

    /**
     * Errors for the settings that may not change from the old config (null on create).
     */
    default ValidationResult validateMutability(@Nullable NativeAnomalyEventSubtypeConfig oldSubtypeConfig) {
        // An empty ValidationResult means nothing is locked, so a subtype that does not override
        // this accepts any change, and also the null old config on create.
        return new ValidationResult();
    }
}
