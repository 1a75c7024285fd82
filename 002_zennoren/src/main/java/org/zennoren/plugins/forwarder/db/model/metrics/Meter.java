/*
 * A named metric that carries one Rate; in JSON it appears with type "meter" beside its name and
 * rate, and Jackson builds it through create.
 */
package org.zennoren.plugins.forwarder.db.model.metrics;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.auto.value.AutoValue;

@JsonAutoDetect
@JsonTypeName(Meter.TYPE_NAME)
@AutoValue
public abstract class Meter extends MetricDto {
    public static final String TYPE_NAME = "meter";
    private static final String RATE = "rate";

    @JsonProperty(RATE)
    public abstract Rate rate();

    /**
     * Both arguments are required; a name or rate missing from the JSON arrives as null and the
     * constructor throws.
     */
    @JsonCreator
    public static Meter create(@JsonProperty(NAME) String name, @JsonProperty(RATE) Rate rate) {
        return new AutoValue_Meter(name, rate);
    }
}
