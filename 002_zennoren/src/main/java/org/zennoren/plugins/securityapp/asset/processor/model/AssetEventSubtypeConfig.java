package org.zennoren.plugins.securityapp.asset.processor.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import jakarta.annotation.Nullable;

import java.util.Optional;

import org.graylog2.plugin.rest.ValidationResult;
import org.zennoren.events.processor.EventDefinition;
import org.zennoren.events.processor.EventProcessorSchedulerConfig;
import org.zennoren.plugins.securityapp.asset.processor.AssetEventProcessorConfig;
import org.zennoren.scheduler.clock.JobSchedulerClock;
import org.zennoren.security.UserContext;

/**
 * The subtype part of an asset event definition: what is checked on the assets and how the job is
 * scheduled. Subtypes register under their type name (AssetModule).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
public interface AssetEventSubtypeConfig {
    @JsonProperty("type")
    String type();

    Optional<EventProcessorSchedulerConfig> toJobSchedulerConfig(EventDefinition eventDefinition, JobSchedulerClock clock, AssetEventProcessorConfig parentConfig);

    /**
     * oldSubtypeConfig is the stored config on update, null on create.
     */
    ValidationResult validate(UserContext userContext, AssetEventProcessorConfig parentConfig, @Nullable AssetEventSubtypeConfig oldSubtypeConfig);
}
