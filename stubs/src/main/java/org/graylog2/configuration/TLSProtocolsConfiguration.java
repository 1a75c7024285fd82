// Stand-in for the host server's TLS protocol settings: the server that loads the plug-ins is not part of this project.
package org.graylog2.configuration;

import java.util.Set;

/** The TLS protocol versions that TLS-enabled inputs accept. */
public class TLSProtocolsConfiguration {
    public Set<String> getEnabledTlsProtocols() {
        return Set.of("TLSv1.2", "TLSv1.3");
    }
}
