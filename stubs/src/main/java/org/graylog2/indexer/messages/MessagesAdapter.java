// Stand-in for the host server's search-server message adapter: the server that loads the plug-ins is not part of this project.
package org.graylog2.indexer.messages;

import org.graylog2.indexer.results.ResultMessage;

import java.io.IOException;
import java.util.List;

/** Reads and writes documents on the search server; with none configured, every write fails and no document is found. */
public class MessagesAdapter {
    private static final String NO_SEARCH_SERVER = "No search server configured";

    public ResultMessage get(String messageId, String index) throws IOException, DocumentNotFoundException {
        throw new DocumentNotFoundException(index, messageId);
    }

    public IndexingResults bulkIndex(List<IndexingRequest> requests) throws IOException {
        return IndexingResults.create(List.of(), requests.stream()
                .map(r -> IndexingError.create(r.message(), r.indexName(), IndexingError.Type.Unknown, NO_SEARCH_SERVER))
                .toList());
    }
}
