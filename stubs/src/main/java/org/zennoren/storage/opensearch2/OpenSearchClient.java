// Stand-in for the host server's OpenSearch 2 storage module: the server that loads the plug-ins is not part of this project.
package org.zennoren.storage.opensearch2;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.IOException;

import org.graylog2.configuration.SearchIndexerHostsService;
import org.graylog2.host.HostSettings;
import org.graylog2.indexer.ElasticsearchException;
import org.apache.http.HttpHost;
import org.opensearch.client.json.jackson.JacksonJsonpMapper;
import org.opensearch.client.transport.httpclient5.ApacheHttpClient5TransportBuilder;
import org.zennoren.shaded.opensearch2.org.opensearch.OpenSearchException;
import org.zennoren.shaded.opensearch2.org.opensearch.client.RequestOptions;
import org.zennoren.shaded.opensearch2.org.opensearch.client.RestClient;
import org.zennoren.shaded.opensearch2.org.opensearch.client.RestHighLevelClient;

/**
 * The OpenSearch 2 client of the host, connected to the search servers of the setting
 * "elasticsearch_hosts" (comma separated, default http://127.0.0.1:9200).
 */
@Singleton
public class OpenSearchClient implements AutoCloseable {
    private final RestHighLevelClient client;
    private org.opensearch.client.opensearch.OpenSearchClient officialClient;

    @Inject
    public OpenSearchClient(HostSettings settings) {
        this(new RestHighLevelClient(RestClient.builder(new SearchIndexerHostsService(settings).getHosts().configuredHosts().stream()
                .map(uri -> new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme()))
                .toArray(HttpHost[]::new))));
    }

    public OpenSearchClient(RestHighLevelClient client) {
        this.client = client;
    }

    /** Runs one call of the high-level client; an I/O failure becomes an ElasticsearchException, a server error stays as it is. */
    public <R> R execute(ThrowingBiFunction<RestHighLevelClient, RequestOptions, R> fn) {
        try {
            return fn.apply(client, RequestOptions.DEFAULT);
        } catch (OpenSearchException e) {
            throw e;
        } catch (IOException e) {
            throw new ElasticsearchException("Search server request failed: " + e.getMessage(), e);
        }
    }

    /** Runs one call of the official client on the same search servers; a checked failure becomes an ElasticsearchException. */
    public <R> R execute(ThrowingFunction<org.opensearch.client.opensearch.OpenSearchClient, R> fn) {
        try {
            return fn.apply(officialClient());
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new ElasticsearchException("Search server request failed: " + e.getMessage(), e);
        }
    }

    private synchronized org.opensearch.client.opensearch.OpenSearchClient officialClient() {
        if (officialClient == null) {
            officialClient = new org.opensearch.client.opensearch.OpenSearchClient(ApacheHttpClient5TransportBuilder.builder(
                            client.getLowLevelClient().getNodes().stream()
                                    .map(node -> new org.apache.hc.core5.http.HttpHost(node.getHost().getSchemeName(), node.getHost().getHostName(), node.getHost().getPort()))
                                    .toArray(org.apache.hc.core5.http.HttpHost[]::new))
                    .setMapper(new JacksonJsonpMapper())
                    .build());
        }
        return officialClient;
    }

    public RestClient getLowLevelClient() {
        return client.getLowLevelClient();
    }

    @Override
    public void close() throws IOException {
        client.close();
        synchronized (this) {
            if (officialClient != null) {
                officialClient._transport().close();
            }
        }
    }

    @FunctionalInterface
    public interface ThrowingBiFunction<A, B, R> {
        R apply(A a, B b) throws IOException;
    }
}
