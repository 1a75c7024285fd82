/*
 * Defines the traffic histogram of a V2 report, which adds the indexed input under the JSON name
 * "input_indexed". Jackson builds it through create(), and the constructor behind it rejects any
 * null argument.
 */
package org.zennoren.plugins.license.report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.Map;

import org.joda.time.DateTime;

/**
 * The traffic of a V2 license report: the V1 histograms plus the indexed input, which is what
 * input-based licenses are accounted on.
 */
@AutoValue
public abstract class TrafficHistogramV2 {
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
     * Unlike the other properties, its JSON name is not the method name; create() reads it under
     * the same name.
     */
    @JsonProperty("input_indexed")
    public abstract Map<DateTime, Long> inputIndexed();

    /**
     * A property missing from the JSON arrives as null, and the constructor then throws a
     * NullPointerException, so the histogram cannot be read without all six maps.
     */
    @JsonCreator
    public static TrafficHistogramV2 create(@JsonProperty("from") DateTime from,
                                            @JsonProperty("to") DateTime to,
                                            @JsonProperty("input") Map<DateTime, Long> input,
                                            @JsonProperty("output") Map<DateTime, Long> output,
                                            @JsonProperty("decoded") Map<DateTime, Long> decoded,
                                            @JsonProperty("input_indexed") Map<DateTime, Long> inputIndexed) {
        return new AutoValue_TrafficHistogramV2(from, to, input, output, decoded, inputIndexed);
    }
}
