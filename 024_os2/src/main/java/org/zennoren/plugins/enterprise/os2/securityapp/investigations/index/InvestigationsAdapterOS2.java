/*
 * Deletes an investigation message from OpenSearch by running a delete-by-query on its document id
 * over the given indices through the injected client, and reports how many documents were removed.
 */
package org.zennoren.plugins.enterprise.os2.securityapp.investigations.index;

import jakarta.inject.Inject;

import org.zennoren.plugins.securityapp.investigations.index.InvestigationsAdapter;
import org.zennoren.shaded.opensearch2.org.opensearch.index.query.QueryBuilders;
import org.zennoren.shaded.opensearch2.org.opensearch.index.reindex.BulkByScrollResponse;
import org.zennoren.shaded.opensearch2.org.opensearch.index.reindex.DeleteByQueryRequest;
import org.zennoren.storage.opensearch2.OpenSearchClient;

public class InvestigationsAdapterOS2 implements InvestigationsAdapter {
    private final OpenSearchClient client;

    @Inject
    public InvestigationsAdapterOS2(OpenSearchClient client) {
        this.client = client;
    }

    @Override
    public long deleteInvestigationMessage(final String messageId, final String... indices) {
        // Matching on _id instead of a direct delete lets one request cover several indices, so a
        // message stored in more than one index is removed from each.
        final DeleteByQueryRequest deleteRequest = new DeleteByQueryRequest(indices)
                .setQuery(QueryBuilders.boolQuery().must(QueryBuilders.matchQuery("_id", messageId)));

        final BulkByScrollResponse bulkByScrollResponse = client.execute((c, requestOptions) -> c.deleteByQuery(deleteRequest, requestOptions));
        // The count of removed documents, which is zero when no index held the id.
        return bulkByScrollResponse.getDeleted();
    }
}
