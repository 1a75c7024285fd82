/*
 * Immutable value for a collector record, built by Jackson through the create factory from the
 * snake_case JSON keys; AutoValue supplies value equality and rejects a null in any field.
 */
package org.zennoren.plugins.collector.collectors;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import org.joda.time.DateTime;

/** A collector as the server knows it: the node it runs on, its details and when it was last seen. */
@AutoValue
public abstract class CollectorImpl {
    @JsonProperty("id")
    public abstract String getId();

    @JsonProperty("node_id")
    public abstract String getNodeId();

    @JsonProperty("node_details")
    public abstract CollectorNodeDetails getNodeDetails();

    @JsonProperty("collector_version")
    public abstract String getCollectorVersion();

    /**
     * No field here is marked Nullable, so create fails when any key, this one included, is
     * missing from the JSON.
     */
    @JsonProperty("last_seen")
    public abstract DateTime getLastSeen();

    @JsonCreator
    public static CollectorImpl create(@JsonProperty("id") String id,
                                       @JsonProperty("node_id") String nodeId,
                                       @JsonProperty("node_details") CollectorNodeDetails nodeDetails,
                                       @JsonProperty("collector_version") String collectorVersion,
                                       @JsonProperty("last_seen") DateTime lastSeen) {
        return new AutoValue_CollectorImpl(id, nodeId, nodeDetails, collectorVersion, lastSeen);
    }
}
