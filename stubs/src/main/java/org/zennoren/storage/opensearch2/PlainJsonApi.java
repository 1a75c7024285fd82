// Stand-in for the host server's OpenSearch 2 storage module: the server that loads the plug-ins is not part of this project.
package org.zennoren.storage.opensearch2;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.InputStream;

import org.graylog2.indexer.ElasticsearchException;
import org.zennoren.shaded.opensearch2.org.opensearch.client.Request;
import org.zennoren.shaded.opensearch2.org.opensearch.client.Response;

/** Plain requests to the search server's REST API whose JSON answer is read as a tree. */
public class PlainJsonApi {
    private final OpenSearchClient client;
    private final ObjectMapper objectMapper;

    @Inject
    public PlainJsonApi(OpenSearchClient client, ObjectMapper objectMapper) {
        this.client = client;
        this.objectMapper = objectMapper;
    }

    public JsonNode perform(Request request, String errorMessage) {
        try {
            final Response response = client.getLowLevelClient().performRequest(request);
            try (InputStream body = response.getEntity().getContent()) {
                return objectMapper.readTree(body);
            }
        } catch (IOException e) {
            throw new ElasticsearchException(errorMessage, e);
        }
    }
}
