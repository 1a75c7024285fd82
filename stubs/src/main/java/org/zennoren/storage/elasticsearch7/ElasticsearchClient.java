// Stand-in for the host server's Elasticsearch 7 storage module: the server that loads the plug-ins is not part of this project.
package org.zennoren.storage.elasticsearch7;

import jakarta.inject.Inject;

import java.io.IOException;

import org.graylog2.indexer.ElasticsearchException;
import org.zennoren.shaded.elasticsearch7.org.elasticsearch.action.search.SearchRequest;
import org.zennoren.shaded.elasticsearch7.org.elasticsearch.action.search.SearchResponse;
import org.zennoren.shaded.elasticsearch7.org.elasticsearch.client.RequestOptions;
import org.zennoren.shaded.elasticsearch7.org.elasticsearch.client.RestHighLevelClient;

/** Runs searches on the Elasticsearch 7 client; a failed call becomes an ElasticsearchException with the caller's message. */
public class ElasticsearchClient {
    private final RestHighLevelClient client;

    @Inject
    public ElasticsearchClient(RestHighLevelClient client) {
        this.client = client;
    }

    public SearchResponse search(SearchRequest searchRequest, String errorMessage) {
        try {
            return client.search(searchRequest, RequestOptions.DEFAULT);
        } catch (IOException | RuntimeException e) {
            throw new ElasticsearchException(errorMessage + " " + e.getMessage(), e);
        }
    }
}
