// Stand-in for the host server's message indexing: the server that loads the plug-ins is not part of this project.
package org.graylog2.indexer.messages;

import java.util.List;

/** Outcome of a bulk request: the indices of the messages written and of those that failed. */
public record IndexingResults(List<String> successes, List<String> errors) {
}
