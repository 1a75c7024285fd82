// Stand-in for the host server's typed bearer token: the server that loads the plug-ins is not part of this project.
package org.graylog2.shared.security;

import org.graylog2.audit.AuditActor;

/** A token of a given kind ("authorization-code", "saml-post", ...) that an auth service backend checks. */
public class TypedBearerToken implements ActorAwareAuthenticationToken {
    private final String token;
    private final AuditActor actor;
    private final String type;

    public TypedBearerToken(String token, AuditActor actor, String type) {
        this.token = token;
        this.actor = actor;
        this.type = type;
    }

    public String getToken() {
        return token;
    }

    public String getType() {
        return type;
    }

    @Override
    public AuditActor getActor() {
        return actor;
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
