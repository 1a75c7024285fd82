/*
 * Wraps an optional TrafficLimitViolationState as the JSON field "state"; create accepts null,
 * leaving the state empty.
 */
package org.zennoren.plugins.license.rest.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

import org.zennoren.plugins.license.violations.TrafficLimitViolationState;

@AutoValue
public abstract class TrafficLimitViolationsResponse {
    @Nullable
    @JsonProperty("state")
    public abstract TrafficLimitViolationState state();

    public static TrafficLimitViolationsResponse create(@Nullable TrafficLimitViolationState state) {
        return new AutoValue_TrafficLimitViolationsResponse(state);
    }
}
