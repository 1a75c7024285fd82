// Stand-in for the host server's cluster id: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.cluster;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The id of the cluster, kept in the cluster config under this class's name. */
public record ClusterId(@JsonProperty("cluster_id") String clusterId) {
    @JsonCreator
    public static ClusterId create(@JsonProperty("cluster_id") String clusterId) {
        return new ClusterId(clusterId);
    }
}
