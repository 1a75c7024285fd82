/*
 * Wraps an optional TrafficThresholdState as the JSON field "state"; create accepts null, in which
 * case the state accessor returns null.
 */
package org.zennoren.plugins.license.rest.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

import org.zennoren.plugins.license.drawdown.threshold.TrafficThresholdState;

@AutoValue
public abstract class TrafficThresholdResponse {

    @Nullable
    @JsonProperty("state")
    public abstract TrafficThresholdState state();

    public static TrafficThresholdResponse create(@Nullable TrafficThresholdState state) {
        return new AutoValue_TrafficThresholdResponse(state);
    }
}
