// Stand-in for the host server's search cluster API: the server that loads the plug-ins is not part of this project.
package org.graylog2.indexer.cluster;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import java.util.Map;

import org.graylog2.system.stats.elasticsearch.NodeInfo;

/** Node information of the search cluster; here the one local node with this machine's processors. */
public class ClusterAdapter {
    public Map<String, NodeInfo> nodesInfo() {
        return Map.of("local", new NodeInfo("local", JsonNodeFactory.instance.objectNode()
                .put("allocated_processors", Runtime.getRuntime().availableProcessors())));
    }
}
