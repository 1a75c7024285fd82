// Stand-in for the host server's index statistics: the server that loads the plug-ins is not part of this project.
package org.graylog2.indexer.indices.stats;

import java.util.List;

import org.graylog2.rest.models.system.indexer.responses.ShardRouting;

/** Size of an index's primary shards and where its shards are. */
public record IndexStatistics(String index, ShardStats primaryShards, List<ShardRouting> routing) {
    public record ShardStats(long storeSizeBytes) {
    }
}
