// Stand-in for the host server's message indexing: the server that loads the plug-ins is not part of this project.
package org.graylog2.indexer.messages;

import com.google.common.collect.ImmutableList;

import java.util.List;

/** Outcome of a bulk request: the documents written and those that failed. */
public record IndexingResults(ImmutableList<IndexingSuccess> successes, ImmutableList<IndexingError> errors) {

    public static IndexingResults create(List<IndexingSuccess> successes, List<IndexingError> errors) {
        return new IndexingResults(ImmutableList.copyOf(successes), ImmutableList.copyOf(errors));
    }

    public static IndexingResults empty() {
        return create(List.of(), List.of());
    }
}
