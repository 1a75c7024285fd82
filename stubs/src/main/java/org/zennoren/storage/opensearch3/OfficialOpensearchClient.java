// Stand-in for the host server's OpenSearch 3 storage module: the server that loads the plug-ins is not part of this project.
package org.zennoren.storage.opensearch3;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.IOException;
import java.io.InputStream;

import org.apache.hc.core5.http.HttpHost;
import org.graylog2.configuration.SearchIndexerHostsService;
import org.graylog2.host.HostSettings;
import org.graylog2.indexer.ElasticsearchException;
import org.opensearch.client.json.jackson.JacksonJsonpMapper;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.client.opensearch.generic.Body;
import org.opensearch.client.opensearch.generic.Request;
import org.opensearch.client.opensearch.generic.Response;
import org.opensearch.client.transport.httpclient5.ApacheHttpClient5TransportBuilder;

/**
 * The official OpenSearch client of the host, connected to the search servers of the setting
 * "elasticsearch_hosts" (comma separated, default http://127.0.0.1:9200).
 */
@Singleton
public class OfficialOpensearchClient {
    private final OpenSearchClient client;
    private final ObjectMapper objectMapper;

    @Inject
    public OfficialOpensearchClient(HostSettings settings, ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
        final HttpHost[] hosts = new SearchIndexerHostsService(settings).getHosts().configuredHosts().stream()
                .map(HttpHost::create)
                .toArray(HttpHost[]::new);
        this.client = new OpenSearchClient(ApacheHttpClient5TransportBuilder.builder(hosts)
                .setMapper(new JacksonJsonpMapper())
                .build());
    }

    /** The client itself; errors of the search server reach the caller as the client throws them. */
    public OpenSearchClient syncWithoutErrorMapping() {
        return client;
    }

    /** Runs one call of the client; any failure becomes an ElasticsearchException with the given message. */
    public <T> T sync(ThrowingFunction<OpenSearchClient, T> call, String errorMessage) {
        try {
            return call.apply(client);
        } catch (Exception e) {
            throw new ElasticsearchException(errorMessage + ": " + e.getMessage(), e);
        }
    }

    /** A plain request to the search server's REST API whose JSON answer is read as a tree. */
    public JsonNode performRequest(Request request, String errorMessage) {
        try (Response response = client.generic().execute(request)) {
            if (response.getStatus() >= 300) {
                throw new ElasticsearchException(errorMessage + ": status " + response.getStatus());
            }
            final Body body = response.getBody().orElse(null);
            if (body == null) {
                return objectMapper.createObjectNode();
            }
            try (InputStream in = body.body()) {
                return objectMapper.readTree(in);
            }
        } catch (IOException e) {
            throw new ElasticsearchException(errorMessage, e);
        }
    }

    @FunctionalInterface
    public interface ThrowingFunction<A, R> {
        R apply(A a) throws Exception;
    }
}
