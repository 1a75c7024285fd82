/*
 * Turns a request body that carries an authorization_code field into a bearer token typed
 * authorization-code, attributed to the system actor of this node.
 */
package org.zennoren.plugins.security.authservice;

import com.fasterxml.jackson.databind.JsonNode;

import jakarta.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.graylog2.audit.AuditActor;
import org.graylog2.plugin.system.NodeId;
import org.graylog2.shared.security.ActorAwareAuthenticationToken;
import org.graylog2.shared.security.ActorAwareAuthenticationTokenFactory;
import org.graylog2.shared.security.TypedBearerToken;

public class OauthAuthCodeTokenFactory implements ActorAwareAuthenticationTokenFactory {

    private final NodeId nodeId;

    @Inject
    public OauthAuthCodeTokenFactory(NodeId nodeId) {
        this.nodeId = nodeId;
    }

    @Override
    public ActorAwareAuthenticationToken forRequestBody(JsonNode jsonBody) {
        // An absent field becomes an empty string through path() and asText(), so the check below
        // rejects it. A numeric value passes as its text, so 123 gives "123".
        final String authCode = jsonBody.path("authorization_code").asText();
        if (StringUtils.isEmpty(authCode))
            throw new IllegalArgumentException("Required property 'authorization_code' is missing.");
        return new TypedBearerToken(authCode, AuditActor.system(nodeId), "authorization-code");
    }
}
