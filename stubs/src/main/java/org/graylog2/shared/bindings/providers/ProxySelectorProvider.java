// Stand-in for the host server's proxy selector provider: the server that loads the plug-ins is not part of this project.
package org.graylog2.shared.bindings.providers;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;

import org.graylog2.host.HostSettings;

/** Sends outgoing HTTP through the proxy of the "http_proxy_uri" setting, or directly when none is set. */
public class ProxySelectorProvider implements Provider<ProxySelector> {
    private final HostSettings settings;

    @Inject
    public ProxySelectorProvider(HostSettings settings) {
        this.settings = settings;
    }

    @Override
    public ProxySelector get() {
        final String proxy = settings.get("http_proxy_uri");
        if (proxy == null || proxy.isBlank()) {
            return ProxySelector.of(null);
        }
        final URI uri = URI.create(proxy);
        return ProxySelector.of(new InetSocketAddress(uri.getHost(), uri.getPort()));
    }
}
