/*
 * Turns a JSON request body into a bearer token typed "authorization-code" and attributed to this
 * node's system actor. It rejects any body without a non-empty "authorization_code".
 */
package org.zennoren.plugins.cloud.auth;

import com.fasterxml.jackson.databind.JsonNode;

import jakarta.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.graylog2.audit.AuditActor;
import org.graylog2.plugin.system.NodeId;
import org.graylog2.shared.security.ActorAwareAuthenticationToken;
import org.graylog2.shared.security.ActorAwareAuthenticationTokenFactory;
import org.graylog2.shared.security.TypedBearerToken;

public class AuthCodeTokenFactory implements ActorAwareAuthenticationTokenFactory {
    private final NodeId nodeId;

    @Inject
    public AuthCodeTokenFactory(NodeId nodeId) {
        this.nodeId = nodeId;
    }

    @Override
    public ActorAwareAuthenticationToken forRequestBody(JsonNode jsonBody) {
        // When the field is absent, path() returns a missing node rather than null, so asText()
        // yields an empty string, which the check below rejects.
        final String authCode = jsonBody.path("authorization_code").asText();
        if (StringUtils.isEmpty(authCode)) {
            throw new IllegalArgumentException("Required property 'authorization_code' is missing.");
        }
        return new TypedBearerToken(authCode, AuditActor.system(nodeId), "authorization-code");
    }
}
