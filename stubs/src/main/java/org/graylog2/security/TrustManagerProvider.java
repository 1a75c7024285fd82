// Stand-in for the host server's trust manager provider: the server that loads the plug-ins is not part of this project.
package org.graylog2.security;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/** The trust manager for TLS connections to a host: the JVM's trusted certificates. */
public class TrustManagerProvider {
    public TrustManager create(String host) throws GeneralSecurityException {
        final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        return factory.getTrustManagers()[0];
    }
}
