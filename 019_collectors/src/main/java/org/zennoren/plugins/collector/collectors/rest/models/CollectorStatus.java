/*
 * Immutable status of one collector backend, built by Jackson through create into its concrete
 * implementation class.
 */
package org.zennoren.plugins.collector.collectors.rest.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

/** The status of one collector backend, with a message. */
@AutoValue
public abstract class CollectorStatus {
    /**
     * A plain int code that nothing here checks; under Jackson's default settings a missing key
     * yields 0.
     */
    @JsonProperty("status")
    public abstract int status();

    @JsonProperty("message")
    public abstract String message();

    @JsonCreator
    public static CollectorStatus create(@JsonProperty("status") int status,
                                         @JsonProperty("message") String message) {
        return new AutoValue_CollectorStatus(status, message);
    }
}
