/*
 * Immutable status report of a collector, built by Jackson through create; each per-backend entry
 * reuses CollectorStatus.
 */
package org.zennoren.plugins.collector.collectors.rest.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.HashMap;

/** A collector's overall status with a message, and the status of each of its backends by name. */
@AutoValue
public abstract class CollectorStatusList {
    /**
     * The overall code, separate from the per-backend codes in backends.
     */
    @JsonProperty("status")
    public abstract int status();

    @JsonProperty("message")
    public abstract String message();

    /**
     * Typed as HashMap rather than Map, so Jackson builds a HashMap and the key order from the
     * JSON is not kept.
     */
    @JsonProperty("backends")
    public abstract HashMap<String, CollectorStatus> backends();

    @JsonCreator
    public static CollectorStatusList create(@JsonProperty("status") int status,
                                             @JsonProperty("message") String message,
                                             @JsonProperty("backends") HashMap<String, CollectorStatus> backends) {
        return new AutoValue_CollectorStatusList(status, message, backends);
    }
}
