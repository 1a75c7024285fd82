package org.zennoren.plugins.license.violations;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.joda.time.DateTime;

/**
 * The days on which the active daily license's traffic limit was exceeded, and whether a user has
 * acknowledged them. Kept in cluster config.
 */
public record TrafficLimitViolationState(@JsonProperty("violations") List<DateTime> violations,
                                         @JsonProperty("acknowledged") boolean acknowledged) {
    @JsonCreator
    public TrafficLimitViolationState(@JsonProperty("violations") List<DateTime> violations,
                                      @JsonProperty("acknowledged") boolean acknowledged) {
        this.violations = violations == null ? List.of() : List.copyOf(violations);
        this.acknowledged = acknowledged;
    }
}
