/*
 * Base of all stored metrics: Jackson writes the subtype's registered name into the "type" field
 * and reads it back to choose the class. Meter is the only subtype registered here.
 */
package org.zennoren.plugins.forwarder.db.model.metrics;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A metric that a forwarder reported, stored by its type.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = MetricDto.TYPE)
@JsonSubTypes({@JsonSubTypes.Type(value = Meter.class, name = Meter.TYPE_NAME)})
public abstract class MetricDto {
    public static final String TYPE = "type";
    public static final String NAME = "name";

    @JsonProperty(NAME)
    public abstract String name();
}
