// Stand-in for the host server's OpenSearch 2 storage module: the server that loads the plug-ins is not part of this project.
package org.zennoren.storage.opensearch2;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;

import org.graylog2.host.HostSettings;
import org.graylog2.indexer.ElasticsearchException;
import org.apache.http.HttpHost;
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

    @Inject
    public OpenSearchClient(HostSettings settings) {
        this(new RestHighLevelClient(RestClient.builder(Arrays.stream(settings.get("elasticsearch_hosts", "http://127.0.0.1:9200").split(","))
                .map(String::trim)
                .map(URI::create)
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

    public RestClient getLowLevelClient() {
        return client.getLowLevelClient();
    }

    @Override
    public void close() throws IOException {
        client.close();
    }

    @FunctionalInterface
    public interface ThrowingBiFunction<A, B, R> {
        R apply(A a, B b) throws IOException;
    }
}
