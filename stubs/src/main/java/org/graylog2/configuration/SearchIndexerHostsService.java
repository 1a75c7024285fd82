// Stand-in for the host server's search server configuration: the server that loads the plug-ins is not part of this project.
package org.graylog2.configuration;

import jakarta.inject.Inject;
import org.graylog2.host.HostSettings;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

/**
 * The search servers of the setting "elasticsearch_hosts" (comma separated, default
 * http://127.0.0.1:9200), the same ones the host's search clients connect to; all of them are in use.
 */
public class SearchIndexerHostsService {
    private final List<URI> hosts;

    @Inject
    public SearchIndexerHostsService(HostSettings settings) {
        this.hosts = Arrays.stream(settings.get("elasticsearch_hosts", "http://127.0.0.1:9200").split(","))
                .map(String::trim)
                .filter(host -> !host.isEmpty())
                .map(URI::create)
                .toList();
    }

    public SearchIndexerHosts getHosts() {
        return new SearchIndexerHosts(hosts, hosts);
    }
}
