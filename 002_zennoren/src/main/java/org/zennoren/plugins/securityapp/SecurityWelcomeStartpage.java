/*
 * Field-less start page whose JSON type name is TYPE, the same constant SecurityAppModule
 * registers as a Jackson subtype.
 */
package org.zennoren.plugins.securityapp;

import com.fasterxml.jackson.annotation.JsonTypeName;

import org.graylog2.rest.models.users.requests.Startpage;

@JsonTypeName(SecurityWelcomeStartpage.TYPE)
public record SecurityWelcomeStartpage() implements Startpage {
    public static final String TYPE = "graylog_security_welcome";

    @Override
    public String type() {
        return TYPE;
    }
}
