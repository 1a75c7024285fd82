/*
 * Writes security app metric documents to an OpenSearch index with one request per document and
 * collects the outcome for each. Every document goes through the injected client; a Created
 * response counts as success, while any other result or any thrown exception becomes an error for
 * that document. The mixed outcomes are then split by type into the successes and errors of one
 * IndexingResults.
 */
package org.zennoren.plugins.enterprise.os2.securityapp.metrics;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Set;

import org.zennoren.plugins.securityapp.metrics.SecurityAppMetric;
import org.zennoren.plugins.securityapp.metrics.SecurityAppMetricsIndexer;
import org.zennoren.storage.opensearch2.OpenSearchClient;
import org.zennoren.storage.opensearch2.ThrowingFunction;
import org.graylog2.indexer.messages.IndexingError;
import org.graylog2.indexer.messages.IndexingResults;
import org.graylog2.indexer.messages.IndexingSuccess;
import org.graylog2.shared.utilities.ExceptionUtils;
import org.opensearch.client.opensearch._types.Result;
import org.opensearch.client.opensearch.core.IndexResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityAppMetricsIndexerOS2 implements SecurityAppMetricsIndexer {
    private static final Logger LOG = LoggerFactory.getLogger(SecurityAppMetricsIndexerOS2.class);

    private final OpenSearchClient client;

    @Inject
    public SecurityAppMetricsIndexerOS2(OpenSearchClient client) {
        this.client = client;
    }

    public IndexingResults index(String index, Set<SecurityAppMetric> documents) {
        // The list holds both IndexingSuccess and IndexingError values, so it is typed loosely. An
        // empty set sends no requests and yields empty success and error lists.
        final List<?> indexingResult = documents.stream().map(doc -> {
            try {
                final IndexResponse result = client.execute((ThrowingFunction<org.opensearch.client.opensearch.OpenSearchClient, IndexResponse>) c -> c.index(builder -> builder
                        .index(index)
                        .document(doc)));

                // Only Created counts as success; any other result, such as Updated, is reported
                // as an error with a generic message.
                if (result.result().equals(Result.Created)) {
                    return IndexingSuccess.create(doc, index);
                } else {
                    return IndexingError.create(doc, index, IndexingError.Type.Unknown, "Unknown error occurred during indexing.");
                }
            } catch (Exception ex) {
                LOG.error("Error during security app metrics ingestion: ", ex);
                return IndexingError.create(doc, index, IndexingError.Type.Unknown, ExceptionUtils.getRootCauseOrMessage(ex));
            }
        }).toList();

        final List<IndexingSuccess> successes = indexingResult.stream().filter(r -> r instanceof IndexingSuccess).map(v -> (IndexingSuccess) v).toList();
        final List<IndexingError> errors = indexingResult.stream().filter(r -> r instanceof IndexingError).map(v -> (IndexingError) v).toList();

        return IndexingResults.create(successes, errors);
    }
}
