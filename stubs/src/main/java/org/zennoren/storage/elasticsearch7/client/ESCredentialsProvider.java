// Stand-in for the host server's Elasticsearch 7 storage module: the server that loads the plug-ins is not part of this project.
package org.zennoren.storage.elasticsearch7.client;

import jakarta.inject.Inject;

import org.graylog2.configuration.SearchIndexerHostsService;
import org.graylog2.host.HostSettings;
import org.zennoren.shaded.elasticsearch7.org.apache.http.auth.AuthScope;
import org.zennoren.shaded.elasticsearch7.org.apache.http.auth.UsernamePasswordCredentials;
import org.zennoren.shaded.elasticsearch7.org.apache.http.client.CredentialsProvider;
import org.zennoren.shaded.elasticsearch7.org.apache.http.impl.client.BasicCredentialsProvider;

/** Credentials for the search servers of "elasticsearch_hosts", taken from the user info of each URI (http://user:pass@host:9200). */
public class ESCredentialsProvider implements javax.inject.Provider<CredentialsProvider> {
    private final HostSettings settings;

    @Inject
    public ESCredentialsProvider(HostSettings settings) {
        this.settings = settings;
    }

    @Override
    public CredentialsProvider get() {
        final BasicCredentialsProvider credentials = new BasicCredentialsProvider();
        new SearchIndexerHostsService(settings).getHosts().configuredHosts().stream()
                .filter(uri -> uri.getUserInfo() != null && uri.getUserInfo().contains(":"))
                .forEach(uri -> {
                    final String[] userInfo = uri.getUserInfo().split(":", 2);
                    credentials.setCredentials(new AuthScope(uri.getHost(), uri.getPort()),
                            new UsernamePasswordCredentials(userInfo[0], userInfo[1]));
                });
        return credentials;
    }
}
