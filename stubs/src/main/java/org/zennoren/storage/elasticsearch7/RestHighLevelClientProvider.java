// Stand-in for the host server's Elasticsearch 7 storage module: the server that loads the plug-ins is not part of this project.
package org.zennoren.storage.elasticsearch7;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.graylog2.configuration.SearchIndexerHostsService;
import org.graylog2.host.HostSettings;
import org.zennoren.shaded.elasticsearch7.org.apache.http.HttpHost;
import org.zennoren.shaded.elasticsearch7.org.apache.http.client.CredentialsProvider;
import org.zennoren.shaded.elasticsearch7.org.elasticsearch.client.RestClient;
import org.zennoren.shaded.elasticsearch7.org.elasticsearch.client.RestHighLevelClient;

/** One client for the search servers of the setting "elasticsearch_hosts" (comma separated, default http://127.0.0.1:9200). */
@Singleton
public class RestHighLevelClientProvider implements javax.inject.Provider<RestHighLevelClient> {
    private final RestHighLevelClient client;

    @Inject
    public RestHighLevelClientProvider(HostSettings settings, CredentialsProvider credentialsProvider) {
        this.client = new RestHighLevelClient(RestClient.builder(new SearchIndexerHostsService(settings).getHosts().configuredHosts().stream()
                        .map(uri -> new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme()))
                        .toArray(HttpHost[]::new))
                .setHttpClientConfigCallback(builder -> builder.setDefaultCredentialsProvider(credentialsProvider)));
    }

    @Override
    public RestHighLevelClient get() {
        return client;
    }
}
