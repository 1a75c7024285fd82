// Stand-in for the host server's message indexing: the server that loads the plug-ins is not part of this project.
package org.graylog2.indexer.messages;

import jakarta.inject.Inject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.graylog2.indexer.indices.Indices;

/** Writes messages into indices; here into the host's in-memory Indices. */
public class Messages {
    private final Indices indices;

    @Inject
    public Messages(Indices indices) {
        this.indices = indices;
    }

    /** Reads one message; the in-memory indices keep no documents, so none is found. */
    public org.graylog2.indexer.results.ResultMessage get(String messageId, String index) throws java.io.IOException, DocumentNotFoundException {
        throw new DocumentNotFoundException(index, messageId);
    }

    /** A message whose index does not exist or takes no writes is reported as an error. */
    public IndexingResults bulkIndex(List<MessageWithIndex> messages, boolean isSystemTraffic) {
        final List<IndexingSuccess> successes = new ArrayList<>();
        final List<IndexingError> errors = new ArrayList<>();
        for (MessageWithIndex message : messages) {
            try {
                indices.addDocuments(message.index(), 1, message.message().getFields().toString().getBytes(StandardCharsets.UTF_8).length);
                successes.add(IndexingSuccess.create(message.message(), message.index()));
            } catch (IllegalStateException e) {
                errors.add(IndexingError.create(message.message(), message.index(), IndexingError.Type.IndexBlocked, e.getMessage()));
            }
        }
        return IndexingResults.create(successes, errors);
    }

    /** Like bulkIndex, for documents of any kind; the in-memory indices only count them. */
    public IndexingResults bulkIndexRequests(List<IndexingRequest> requests, boolean isSystemTraffic) {
        final List<IndexingSuccess> successes = new ArrayList<>();
        final List<IndexingError> errors = new ArrayList<>();
        for (IndexingRequest request : requests) {
            try {
                indices.addDocuments(request.indexName(), 1, 0);
                successes.add(IndexingSuccess.create(request.message(), request.indexName()));
            } catch (IllegalStateException e) {
                errors.add(IndexingError.create(request.message(), request.indexName(), IndexingError.Type.IndexBlocked, e.getMessage()));
            }
        }
        return IndexingResults.create(successes, errors);
    }
}
