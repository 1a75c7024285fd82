// Stand-in for the host server's index ranges: the server that loads the plug-ins is not part of this project.
package org.graylog2.indexer.ranges;

import org.joda.time.DateTime;

import java.util.Set;

/** The time span of the messages in one index and the streams they belong to. */
public record IndexRange(String indexName, DateTime begin, DateTime end, Set<String> streamIds) {
}
