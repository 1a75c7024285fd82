/*
 * Immutable action for one collector backend, built by Jackson through create; properties is a
 * free-form map whose values may be any JSON type.
 */
package org.zennoren.plugins.collector.collectors.rest.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.Map;

/** One action for a collector backend, with its properties. */
@AutoValue
public abstract class CollectorAction {
    @JsonProperty("backend")
    public abstract String backend();

    /**
     * Values arrive as whatever Jackson picks for untyped JSON, such as String, Integer, List or
     * Map.
     */
    @JsonProperty("properties")
    public abstract Map<String, Object> properties();

    @JsonCreator
    public static CollectorAction create(@JsonProperty("backend") String backend,
                                         @JsonProperty("properties") Map<String, Object> properties) {
        return new AutoValue_CollectorAction(backend, properties);
    }
}
