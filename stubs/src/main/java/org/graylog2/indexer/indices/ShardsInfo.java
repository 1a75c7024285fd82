// Stand-in for the host server's index API: the server that loads the plug-ins is not part of this project.
package org.graylog2.indexer.indices;

/** One shard of an index: its number, whether it is a primary, and its state (e.g. STARTED). */
public record ShardsInfo(String index, int shard, boolean primary, String state) {
    public enum ShardType {
        PRIMARY, REPLICA
    }

    public ShardType shardType() {
        return primary ? ShardType.PRIMARY : ShardType.REPLICA;
    }

    public boolean isStartedPrimaryShard() {
        return primary && "STARTED".equals(state);
    }
}
