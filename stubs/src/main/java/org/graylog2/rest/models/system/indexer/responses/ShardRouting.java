// Stand-in for the host server's index statistics: the server that loads the plug-ins is not part of this project.
package org.graylog2.rest.models.system.indexer.responses;

/** One shard copy of an index: its number, whether it is the primary, and its state. */
public record ShardRouting(int id, boolean primary, String state) {
}
