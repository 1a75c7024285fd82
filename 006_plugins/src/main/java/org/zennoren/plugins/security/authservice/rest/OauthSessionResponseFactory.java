/*
 * Builds the REST response describing a Shiro session, adding the session's stored ID token to the
 * usual fields. forSession takes the expiry from the inherited getValidUntil, then reads the id
 * and the "username" and "id-token" attributes, and passes all four to
 * OauthSessionResponse.create.
 */
package org.zennoren.plugins.security.authservice.rest;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Date;

import javax.inject.Inject;

import org.apache.shiro.session.Session;
import org.graylog2.rest.models.system.sessions.responses.DefaultSessionResponseFactory;
import org.graylog2.rest.models.system.sessions.responses.SessionResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OauthSessionResponseFactory extends DefaultSessionResponseFactory {

    private static final Logger log = LoggerFactory.getLogger(OauthSessionResponseFactory.class);
    @Inject
    public OauthSessionResponseFactory(ObjectMapper objectMapper) {
        // The ObjectMapper is used only by the parent factory.
        super(objectMapper);
    }

    @Override
    public SessionResponse forSession(final Session session) {
        final Date validUntil = getValidUntil(session);
        final String id = session.getId().toString();
        // String.valueOf turns a missing username attribute into the text "null".
        final String username = String.valueOf(session.getAttribute("username"));
        Object idTokenAttribute = session.getAttribute("id-token");
        // A missing token, unlike the username, stays a real null.
        final String idToken = (null == idTokenAttribute) ? null : String.valueOf(idTokenAttribute);
        return OauthSessionResponse.create(validUntil, id, username, idToken);
    }
}
