// Stand-in for the host server's access token credential: the server that loads the plug-ins is not part of this project.
package org.graylog2.shared.security;

import org.apache.shiro.authc.HostAuthenticationToken;

/** An API access token presented by a client at a host. */
public class AccessTokenAuthToken implements HostAuthenticationToken {
    private final String token;
    private final String host;

    public AccessTokenAuthToken(String token, String host) {
        this.token = token;
        this.host = host;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public Object getPrincipal() {
        return token;
    }

    @Override
    public Object getCredentials() {
        return token;
    }
}
