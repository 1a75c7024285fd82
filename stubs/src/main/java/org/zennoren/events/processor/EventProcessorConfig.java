// Stand-in for the host server's events system: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.processor;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import org.graylog2.plugin.rest.ValidationResult;
import org.zennoren.scheduler.clock.JobSchedulerClock;
import org.zennoren.security.UserContext;

import java.util.Optional;

/** The processor-specific part of an event definition; its type names the event processor. */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
public interface EventProcessorConfig {
    @JsonProperty("type")
    String type();

    /** The job that runs the processor on a schedule; empty when it is not scheduled. */
    default Optional<EventProcessorSchedulerConfig> toJobSchedulerConfig(EventDefinition eventDefinition, JobSchedulerClock clock) {
        return Optional.empty();
    }

    /** The config with the given search filters; configs without filters stay as they are. */
    default EventProcessorConfig updateFilters(java.util.List<org.zennoren.plugins.views.search.searchfilters.model.UsedSearchFilter> filters) {
        return this;
    }

    default ValidationResult validate(UserContext userContext) {
        return new ValidationResult();
    }
}
