/*
 * Builds an authentication token from a login request body by trying the authorization-code form
 * first and falling back to username and password. Each call creates fresh instances of both
 * factories with the injected node id, so nothing is kept between calls.
 */
package org.zennoren.plugins.security.authservice;

import com.fasterxml.jackson.databind.JsonNode;

import jakarta.inject.Inject;

import org.graylog2.plugin.system.NodeId;
import org.graylog2.shared.security.ActorAwareAuthenticationToken;
import org.graylog2.shared.security.ActorAwareAuthenticationTokenFactory;
import org.graylog2.shared.security.ActorAwareUsernamePasswordTokenFactory;

public class DelegatingAuthTokenFactory implements ActorAwareAuthenticationTokenFactory {

    private final NodeId nodeId;

    @Inject
    public DelegatingAuthTokenFactory(NodeId nodeId) {
        this.nodeId = nodeId;
    }

    @Override
    public ActorAwareAuthenticationToken forRequestBody(JsonNode jsonBody) {
        OauthAuthCodeTokenFactory oauthAuthCodeTokenFactory = new OauthAuthCodeTokenFactory(nodeId);
        ActorAwareUsernamePasswordTokenFactory usernamePasswordTokenFactory = new ActorAwareUsernamePasswordTokenFactory();
        ActorAwareAuthenticationToken token = null;

        // Only IllegalArgumentException triggers the fallback. OauthAuthCodeTokenFactory throws it
        // when authorization_code is absent or empty. Any other exception propagates to the
        // caller.
        try {
            token = oauthAuthCodeTokenFactory.forRequestBody(jsonBody);
        } catch (IllegalArgumentException e) {
            token = usernamePasswordTokenFactory.forRequestBody(jsonBody);
        }

        return token;
    }
}
