/*
 * Defines the traffic histogram of a V1 report as a value type whose JSON form is the five
 * properties under their method names. Jackson builds it through create().
 */
package org.zennoren.plugins.license.report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.Map;

import org.joda.time.DateTime;

/**
 * The traffic of a V1 license report: input, output and decoded bytes per bucket between from and
 * to.
 */
@AutoValue
public abstract class TrafficHistogram {
    @JsonProperty
    public abstract DateTime from();

    @JsonProperty
    public abstract DateTime to();

    @JsonProperty
    public abstract Map<DateTime, Long> input();

    @JsonProperty
    public abstract Map<DateTime, Long> output();

    @JsonProperty
    public abstract Map<DateTime, Long> decoded();

    /**
     * The Jackson creator: each argument is bound to the JSON property of the same name, so from,
     * to, input, output and decoded must match the getter names.
     */
    @JsonCreator
    public static TrafficHistogram create(@JsonProperty("from") DateTime from,
                                          @JsonProperty("to") DateTime to,
                                          @JsonProperty("input") Map<DateTime, Long> input,
                                          @JsonProperty("output") Map<DateTime, Long> output,
                                          @JsonProperty("decoded") Map<DateTime, Long> decoded) {
        return new AutoValue_TrafficHistogram(from, to, input, output, decoded);
    }
}
