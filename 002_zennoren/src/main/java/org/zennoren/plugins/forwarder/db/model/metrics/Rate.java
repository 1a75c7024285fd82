/*
 * Read from JSON through create using the three snake_case fields, and written through the
 * accessors under the same names.
 */
package org.zennoren.plugins.forwarder.db.model.metrics;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

/**
 * Moving averages of events per second over one, five and fifteen minutes.
 */
@JsonAutoDetect
@AutoValue
public abstract class Rate {
    private static final String ONE_MINUTE = "one_minute";
    private static final String FIVE_MINUTE = "five_minute";
    private static final String FIFTEEN_MINUTE = "fifteen_minute";

    @JsonProperty(ONE_MINUTE)
    public abstract double oneMinute();

    @JsonProperty(FIVE_MINUTE)
    public abstract double fiveMinute();

    @JsonProperty(FIFTEEN_MINUTE)
    public abstract double fifteenMinute();

    /**
     * The parameters are primitives, so with Jackson's default settings a field missing from the
     * JSON arrives as 0.0 and a partial rate reads as zeros rather than failing.
     */
    @JsonCreator
    public static Rate create(@JsonProperty(ONE_MINUTE) double oneMinute,
                              @JsonProperty(FIVE_MINUTE) double fiveMinute,
                              @JsonProperty(FIFTEEN_MINUTE) double fifteenMinute) {
        return new AutoValue_Rate(oneMinute, fiveMinute, fifteenMinute);
    }
}
